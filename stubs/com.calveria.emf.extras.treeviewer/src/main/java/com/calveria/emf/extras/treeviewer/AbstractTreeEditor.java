/*
 * Stand-in for the maker's tree editor (not available):
 * com.calveria.emf.extras.treeviewer.AbstractTreeEditor, an editor showing a
 * model in a tree and publishing the tree's selection.
 */
package com.calveria.emf.extras.treeviewer;

import org.eclipse.ui.part.EditorPart;

/**
 * An editor showing its input in a tree viewer; the tree's selection is the
 * editor's selection.
 */
public abstract class AbstractTreeEditor extends EditorPart {
}
