package com.calveria.ecl.pluglet.scripting.context;

import com.calveria.ecl.pluglet.scripting.iscript.IAbstractScript;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Base context passed to a script: the selection, menu placement (category, label, sort order),
 * and the started state.
 */
public abstract class ScriptContext<T extends IAbstractScript> implements
		IScriptContext<T> {

	/** <code>SEPARATOR_LABEL</code>  */
	public static final String SEPARATOR_LABEL = "---SeparationLabel---";

	/** label of the selection element */
	protected String selectionText;

	/** selected element */
	protected Object selection;

	/** multi selection elements array */
	protected Object[] selectedElements;

	/** eclipse selection */
	protected IStructuredSelection rawSelection;

	/** view type */
	protected String viewType;

	/**
	 * a context pass a viewer to allow say allow a script to refresh the part
	 */
	protected Viewer viewer;

	/**
	 * the script to execute
	 */
	protected T script;

	/**
	 * Menu action accelerator, as in JFace IAction.accelerator
	 */
	protected Integer accelerator;

	protected ImageDescriptor imgDescriptor = null;

	/** <code>project</code> */
	protected IProject scriptProject;

	/** label of the script */
	protected String label;

	/** <code>category</code> allow arborescence construction */
	protected String category;

	/** <code>mustRefreshUI</code> */
	protected boolean mustRefreshUI = false;

	protected String targetView;

	protected boolean isStarted = true;

	public ScriptContext() {

	}

	/**
	 * @param imgDescriptor
	 *            the imgDescriptor to set
	 */
	public void setImageDescriptor(ImageDescriptor imgDescriptor) {
		this.imgDescriptor = imgDescriptor;
	}

	/**
	 * @param img
	 *            the image to set
	 */
	public void setImageDescriptor(Image img) {
		this.imgDescriptor = ImageDescriptor.createFromImage(img);
	}

	/**
	 * @return the imgDescriptor
	 */
	public ImageDescriptor getImageDescriptor() {
		return imgDescriptor;
	}

	/**
	 * @return the accelerator
	 */
	public Integer getAccelerator() {
		return accelerator;
	}

	/**
	 * @param accelerator
	 *            the accelerator to set
	 */
	public void setAccelerator(Integer accelerator) {
		this.accelerator = accelerator;
	}

	/**
	 * @return the script
	 */
	public T getScript() {
		return script;
	}

	/**
	 * @param script
	 *            the script to set
	 */
	public void setScript(T script) {
		this.script = script;
	}

	/**
	 * @return the selection
	 */
	public Object getSelection() {
		return selection;
	}

	/**
	 * @param selection
	 *            the selection to set
	 */
	public void setSelection(Object selection) {
		this.selection = selection;
	}

	/**
	 * @return the selection
	 */
	public IStructuredSelection getRawSelection() {
		return rawSelection;
	}

	/**
	 * @param selection
	 *            the selection to set
	 */
	public void setRawSelection(IStructuredSelection selection) {
		this.rawSelection = selection;
	}

	public Object[] getSelectedElements() {
		// Never returns null; an empty array stands in.
		return selectedElements == null ? new Object[0] : selectedElements;
	}

	/**
	 * @param selectedElements
	 *            the selectedElements to set
	 */
	public void setSelectedElements(Object[] selectedElements) {
		this.selectedElements = selectedElements;
	}

	/**
	 * @return the selectionText
	 */
	public String getSelectionText() {
		return selectionText;
	}

	/**
	 * @param selectionText
	 *            the selectionText to set
	 */
	public void setSelectionText(String selectionText) {
		this.selectionText = selectionText;
	}

	/**
	 * @return the viewer
	 */
	public Viewer getViewer() {
		return viewer;
	}

	/**
	 * @param viewer
	 *            the viewer to set
	 */
	public void setViewer(Viewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @return the viewType
	 */
	public String getViewType() {
		return viewType;
	}

	/**
	 * @param viewType
	 *            the viewType to set
	 */
	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	/**
	 * @return the scriptProject
	 */
	public IProject getScriptProject() {
		return scriptProject;
	}

	/**
	 * @param scriptProject
	 *            the scriptProject to set
	 */
	public void setScriptProject(IProject scriptProject) {
		this.scriptProject = scriptProject;
	}

	/**
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * splitLabel uses the literal '/' character and does not read these fields.
	 */
	public static String SLASH = "//";

	public static String SEPARATOR = "/";

	protected String id;

	/**
	 * Splits a label on '/', a doubled "//" standing for a literal '/'.
	 * 
	 * @param label
	 * @return the label parts
	 */
	public static String[] splitLabel(String label) {
		// Example: "A/B//C" gives ["A", "B/C"]. A leading slash keeps an empty first part ("/A"
		// gives ["", "A"]), a trailing one adds none ("A/" gives ["A"]), and "" gives [].
		Collection<String> ret = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		int m = label.length();
		for (int i = 0; i < m; i++)
			switch (label.charAt(i)) {
			case '/':
				if (i + 1 < m && label.charAt(i + 1) == '/') {
					sb.append(label.charAt(i++)); // skip the duplicate escape
													// it
					continue;
				} else {
					ret.add(sb.toString());
					sb.setLength(0); // reset the buffer
				}
				break;
			default:
				sb.append(label.charAt(i));
				break;
			}
		if (sb.length() > 0) {
			ret.add(sb.toString());
		}
		return ret.toArray(new String[ret.size()]);
	}

	public String getLabel() {
		// Returns the last label segment, so "Tools/Run" gives "Run".
		if (this.label == null || this.label.isEmpty())
			return this.label;
		else {
			String labels[] = splitLabel(this.label);
			String label = labels[labels.length - 1];
			if ((label == null || label.isEmpty()) && labels.length > 1)
				return labels[labels.length - 2];
			else
				return label;
		}
	}

	/**
	 * @param category
	 *            the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	public void refresh() {
		refresh(true);
	}

	public void refresh(boolean refresh) {
		this.mustRefreshUI = refresh;
	}

	/**
	 * @return the mustRefreshUI
	 */
	public boolean mustRefreshUI() {
		return mustRefreshUI;
	}

	public <E> boolean selectionMatches(Class<E> selectionClass) {
		if (selectionClass == null)
			return true;

		return selectionClass.isInstance(selection);
	}

	public boolean viewMatches(String viewName) {

		// viewName is used as a regex fragment, so a '.' matches any character. targetView must be
		// non-null.
		return targetView.matches(".*" + viewName + ".*");
	}

	/**
	 * @return the targetView
	 */
	public String getTargetView() {
		return targetView;
	}

	/**
	 * @param targetView
	 *            the targetView to set
	 */
	public void setTargetView(String targetView) {
		this.targetView = targetView;
	}

	public <E> E getScript(Class<E> scriptClass) {
		return ScriptManager.getInstance().getScript(scriptClass);
	}

	public void start() {
		isStarted = true;
		// The stopped state is also recorded by absolute name in a set shared through
		// ScriptManager.
		ScriptManager.stoppedScriptContexts.remove(getAbsoluteName());
	}

	public void stop() {
		isStarted = false;
		ScriptManager.stoppedScriptContexts.add(getAbsoluteName());
	}

	public boolean isStarted() {
		return isStarted;
	}

	public String getAbsoluteName() {
		// Gives "projectName/fully.qualified.ScriptClass". Requires both the script project and
		// the script to be set.
		return this.getScriptProject().getName() + "/"
				+ script.getClass().getName();
	}

	public void halt() {
	}

	public List<String> getMenuPath() {

		List<String> menuPath = new ArrayList<String>();

		// Rule contexts always sit under Validation > Evaluate Rules Individually.
		if (this instanceof RuleScriptContext) {
			menuPath.add("Validation");
			menuPath.add("Evaluate Rules Individually");
		}

		if (this.category != null && !this.category.isEmpty())
			menuPath.add(this.category);

		if (this.label == null || this.label.isEmpty())
			return menuPath;
		else {
			// Empty segments are skipped. For example, category "Tools" with label "Gen/Run//All"
			// gives [Tools, Gen, Run/All].
			String labels[] = splitLabel(this.label);

			for (String l : labels) {
				if (l == null || l.isEmpty())
					continue;

				menuPath.add(l);
			}
		}
		return menuPath;
	}

	@Override
	public String toString() {

		// Uses the raw label, slashes included, not getLabel.
		if (this.category != null && this.label != null) {
			return category + '/' + label;
		} else
			return getId();
	}

	public String getId() {
		// With no id set, the script must be non-null.
		return this.id == null ? this.getScript().getClass().getName()
				: this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Compared as a float by the menu sort; contexts that all keep 0 fall back to menu-path order.
	 */
	protected float sort_order = 0.0F;

	/**
	 * @param sort_order
	 *            the sort_order to set
	 */
	public void setSortOrder(float sort_order) {
		this.sort_order = sort_order;
	}

	/**
	 * @return the sort_order
	 */
	public float getSortOrder() {
		return sort_order;
	}
}
