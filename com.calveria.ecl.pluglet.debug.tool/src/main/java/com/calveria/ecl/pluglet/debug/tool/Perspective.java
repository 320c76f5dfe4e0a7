/*
 * Builds a debugging page layout: a visible editor area, the debug view in a folder above it, and
 * the breakpoint, variables, expression and memory views tabbed together in a second folder beside
 * the debug view, with none of these five views closeable.
 */
package com.calveria.ecl.pluglet.debug.tool;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {
	private static final String MEMORY_VIEW = "org.eclipse.debug.ui.MemoryView";
	private static final String EXPRESSION_VIEW = "org.eclipse.debug.ui.ExpressionView";
	private static final String BREAKPOINT_VIEW = "org.eclipse.debug.ui.BreakpointView";
	private static final String VARIABLES_VIEW = "org.eclipse.debug.ui.VariableView";
	private static final String DEBUG_VIEW = "org.eclipse.debug.ui.DebugView";
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {
        String editorArea = layout.getEditorArea();
        layout.setEditorAreaVisible(true);
        
        // The new folder takes the top quarter of the editor area's space, leaving the remaining
        // 0.75 below for the editor.
        IFolderLayout stackFolder = layout.createFolder( "stackTrace", IPageLayout.TOP, 0.25f, editorArea );
        stackFolder.addView(DEBUG_VIEW);
        
        // This folder is placed by the "stackTrace" id, so that folder must already exist; the 0.5
        // ratio splits its width evenly.
        IFolderLayout folder = layout.createFolder( "variables", 
        		IPageLayout.RIGHT, 
        		0.5f, 
        		"stackTrace" );
		
		folder.addView(BREAKPOINT_VIEW);
		folder.addView(VARIABLES_VIEW);
		
		folder.addView(EXPRESSION_VIEW);
		folder.addView(MEMORY_VIEW);		
		
		layout.getViewLayout(DEBUG_VIEW).setCloseable(false);
		layout.getViewLayout(BREAKPOINT_VIEW).setCloseable(false);
		layout.getViewLayout(EXPRESSION_VIEW).setCloseable(false);
		layout.getViewLayout(MEMORY_VIEW).setCloseable(false);
		layout.getViewLayout(VARIABLES_VIEW).setCloseable(false);
		
	}

}
