/*
 * Stand-in for the maker's tree editor (not available):
 * com.calveria.emf.extras.treeviewer.AbstractTreeEditor, an editor showing a
 * model in a tree and publishing the tree's selection.
 */
package com.calveria.emf.extras.treeviewer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

/**
 * An editor showing its input in a tree viewer; the tree's selection is the
 * editor's selection.
 */
public abstract class AbstractTreeEditor extends EditorPart {

	/**
	 * The tree showing the input.
	 */
	protected TreeViewer treeViewer;

	/**
	 * Gives the tree its content and label providers and its input, read from
	 * the editor input.
	 * 
	 * @param viewer
	 *            the tree
	 */
	protected abstract void configure(TreeViewer viewer);

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		configure(treeViewer);
		getSite().setSelectionProvider(treeViewer);
	}

	@Override
	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
