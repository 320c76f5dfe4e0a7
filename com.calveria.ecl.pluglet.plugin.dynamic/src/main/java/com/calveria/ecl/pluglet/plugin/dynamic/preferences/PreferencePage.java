package com.calveria.ecl.pluglet.plugin.dynamic.preferences;

import com.calveria.ecl.pluglet.plugin.dynamic.Activator;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.BundleLocationService;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.PathEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By
 * subclassing <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace that allows us to
 * create a page that is small and knows how to save, restore and apply itself.
 */

public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	// The path editor
	private PathEditor pathEditor;

	/**
	 * Constructor.
	 */
	public PreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Pluglets directories preferences");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to manipulate various
	 * types of preferences. Each field editor knows how to save and restore itself.
	 */
	public void createFieldEditors() {

		String PATH_EDITOR_LABEL = "Choose a pluglets directory.\nIf none, ";
		// Drops the first character of the relative location before appending it to the install
		// directory's URL path.
		String DEFAULT_LOCATION = Platform.getInstallLocation().getURL().getPath() + BundleLocationService.RELATIVE_DEFAULT_LOCATION.substring(1);

		// Drops the leading character of the URL path for display, so "/C:/eclipse/x" is shown as
		// "C:/eclipse/x".
		PATH_EDITOR_LABEL = PATH_EDITOR_LABEL + DEFAULT_LOCATION.substring(1) + " is used.";

		pathEditor = new PathEditor(
			BundleLocationService.BUNDLE_LOCATIONS,
			PATH_EDITOR_LABEL,
			"Choose a pluglets directory",
			getFieldEditorParent());
		addField(pathEditor);
	}

	@Override
	public boolean performOk() {
		String locations = "";
		boolean first = true;

		// Joins the listed directories with ";", so "a" and "b" give "a;b"; an empty list stores
		// an empty string.
		for (int i = 0; i < pathEditor.getListControl(getFieldEditorParent()).getItems().length; i++) {
			if (!first) {
				locations += ";";
			}
			first = false;
			locations += pathEditor.getListControl(getFieldEditorParent()).getItems()[i];
		}

		IEclipsePreferences pref = Activator.getDefault().getWorkspacePreferences();
		pref.put(BundleLocationService.BUNDLE_LOCATIONS, locations);
		// A failed flush is only printed and the page still closes.
		try {
			pref.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}

		// Also saves the field editors to the plug-in's preference store.
		return super.performOk();
	}

}
