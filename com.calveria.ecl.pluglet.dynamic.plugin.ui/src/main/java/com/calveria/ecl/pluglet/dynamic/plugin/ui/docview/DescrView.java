package com.calveria.ecl.pluglet.dynamic.plugin.ui.docview;

import autosar3x.genericstructure.commonpatterns.languagedatamodel.L2;
import autosar3x.genericstructure.commonpatterns.languagedatamodel.LEnum;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

import com.calveria.ab.common.ui.docview.HelpManager;
import com.calveria.commons.treeviewer.DelegateItemProvider;
import com.calveria.emf.extras.treeviewer.AbstractTreeEditor;
import com.calveria.emf.extras.treeviewer.ContextItemProvider;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.part.ViewPart;

/**
 * 
 * Example of a view reading the current selection from the workbench. By
 * registering as a selection listener all selections made in views and editors
 * are posted to this view.
 * 
 * 
 */
public class DescrView extends ViewPart implements ISelectionListener {

	/**
	 * Holds the whole rendered page; each selection replaces it.
	 */
	private Browser browser;

	public DescrView() {
		super();
	}

	@Override
	public void createPartControl(Composite parent) {
		browser = new Browser(parent, SWT.NONE);
		// Blank until the first structured selection arrives.
		browser.setText("");
		// register on selection to update contents
		getSite().getPage().addSelectionListener(this);
	}

	@Override
	public void setFocus() {
		browser.setFocus();
	}

	@Override
	public void dispose() {
		// Removes the listener added in createPartControl before the site is torn down by
		// super.dispose.
		getSite().getPage().removeSelectionListener(this);
		super.dispose();
	}

	/**
	 * 
	 * Manage the display of description for selection
	 * 
	 * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Non-structured selections leave the previous page on screen.
		if (selection instanceof IStructuredSelection) {
			StringBuffer buf = new StringBuffer();
			htmlStart(buf);
			// For each selected element
			for (Iterator<?> iter = ((IStructuredSelection) selection).iterator(); iter
					.hasNext();) {
				Object element = iter.next();
				// for pathfinder (common navigator) and emf editor
				if (part instanceof CommonNavigator
						|| part instanceof AbstractTreeEditor) {
					// from ContextItemProvider
					if (element instanceof ContextItemProvider) {
						ContextItemProvider cip = (ContextItemProvider) element;
						// The unwrapped value replaces element, so the DelegateItemProvider check
						// below tests the unwrapped object.
						element = cip.getValue();
						// The cast requires the provider's value to be an EObject.
						htmlDoc((EObject) element, cip.getText(element), buf);
					}
					// from DelegateItemProvider
					if (element instanceof DelegateItemProvider) {
						DelegateItemProvider dip = (DelegateItemProvider) element;
						element = dip.getWrapped();
						htmlDoc((EObject) element, dip.getText(element), buf);
					}
				}
			}
			htmlEnd(buf);
			browser.setText(buf.toString());
		}
	}

	/**
	 * @param buf
	 */
	private void htmlStart(StringBuffer buf) {
		buf.append("<html>\n");
		buf.append("<head><style type='text/css'>\n");
		htmlStyleSheet(buf);
		buf.append("</style></head>\n");
		buf.append("<body>\n");
	}

	/**
	 * @param buf
	 */
	private void htmlStyleSheet(StringBuffer buf) {
		// Applies to the whole page body.
		buf.append("body {\n  font-family: sans-serif;\n  font-size: 12px;\n}\n");
	}

	/**
	 * @param buf
	 */
	private void htmlEnd(StringBuffer buf) {
		buf.append("</body></html>");
	}

	/**
	 * @param object
	 * @param text
	 * @param buf
	 */
	private void htmlDoc(EObject object, String text, StringBuffer buf) {
		// Objects that are neither kind of Identifiable add nothing to the page.
		if (object instanceof Identifiable) {
			// html prefix
			buf.append("<p>");

			// content
			String str = "<b>" + text + "</b>" + "<br>" + "<br>"
					+ HelpManager.castStringToRichText(getDescription((Identifiable) object, LEnum.EN)) + "</br>"
					+ "</br>";
			buf.append(str);

			// html suffix
			buf.append("</p>\n");
		}
		if (object instanceof autosar21.genericstructure.infrastructure.identifiable.Identifiable) {
			buf.append("<p>");

			String str = "<b>" + text + "</b>" + "<br>" + "<br>"
					+ HelpManager.castStringToRichText(getDescription((autosar21.genericstructure.infrastructure.identifiable.Identifiable)object, autosar21.genericstructure.commonpatterns.languagedatamodel.LEnum.EN)) + "</br>"
					+ "</br>";
			buf.append(str);

			buf.append("</p>\n");
		}
	}

	/**
	 * Get the description of identifiable
	 * 
	 * @param subject
	 * @return
	 */
	private static String getDescription(Identifiable subject, LEnum lang) {
		// Returns the text of the first entry in the requested language, or "" when there is no
		// description or no such entry.
		if (subject.getDesc() != null) {
			for (L2 l2 : subject.getDesc().getL2s()) {
				if (l2.getL() == lang) {
					return l2.getText();
				}
			}
		}
		return "";
	}
	
	/**
	 * Get the description of identifiable
	 * 
	 * @param subject
	 * @return
	 */
	private static String getDescription(autosar21.genericstructure.infrastructure.identifiable.Identifiable subject, autosar21.genericstructure.commonpatterns.languagedatamodel.LEnum lang) {
		// Same lookup for the other model's Identifiable; "" when nothing matches.
		if (subject.getDesc() != null) {
			for (autosar21.genericstructure.commonpatterns.languagedatamodel.L2 l2 : subject.getDesc().getL2s()) {
				if (l2.getL() == lang) {
					return l2.getText();
				}
			}
		}
		return "";
	}
}
