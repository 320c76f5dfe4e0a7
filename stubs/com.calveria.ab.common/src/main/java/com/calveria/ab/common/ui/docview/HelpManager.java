/*
 * Stand-in for the maker's help manager (not available):
 * com.calveria.ab.common.ui.docview.HelpManager, turns a description text
 * into HTML for the description view's browser.
 */
package com.calveria.ab.common.ui.docview;

/**
 * Prepares description texts for display in a browser.
 */
public final class HelpManager {

	private HelpManager() {
	}

	/**
	 * Turns a plain text into HTML: markup characters are escaped, line breaks
	 * and tabs are kept.
	 * 
	 * @param text
	 *            the plain text, may be <code>null</code>
	 * @return the HTML fragment
	 */
	public static String castStringToRichText(String text) {
		StringBuilder buf = new StringBuilder();
		if (text == null) {
			return ""; //$NON-NLS-1$
		}
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				buf.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				buf.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				buf.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				buf.append("&quot;"); //$NON-NLS-1$
				break;
			case '\n':
				buf.append("<br>"); //$NON-NLS-1$
				break;
			case '\r':
				break;
			case '\t':
				buf.append("&nbsp;&nbsp;&nbsp;&nbsp;"); //$NON-NLS-1$
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
