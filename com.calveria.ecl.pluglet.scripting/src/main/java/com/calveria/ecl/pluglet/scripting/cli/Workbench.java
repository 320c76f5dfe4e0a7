/*
 * Applies the requested window and workbench actions to the active workbench window, or to the
 * first window when none is active. All the work runs in one syncExec block on the UI thread, so
 * main returns only after every action has finished. The actions run in a fixed order with close
 * last, so saving happens before the workbench shuts down.
 */
package com.calveria.ecl.pluglet.scripting.cli;

import com.calveria.ecl.pluglet.scripting.CLIApplication;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Changes the workbench state (restore, min, max, ...).
 *
 */
public class Workbench
	extends CLIApplication.AbstractBatchScript
{
	@Override
	public void main(String[] args) throws Exception
	{
		// MUST BE EXECUTED WITHIN THE UI THREAD !!
		Display.getDefault().syncExec(new Runnable()
		{
			@Override
			public void run()
			{
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window == null) // no window has the focus
					window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
				Shell activeShell = window.getShell();
				
				if (argIsTrue("minimize", false))
					activeShell.setMinimized(true);
				if (argIsTrue("maximize", false))
					activeShell.setMaximized(true);
				
				if (argIsTrue("restore", false))
				{
					// Restore undoes only one state: minimized if the window is minimized,
					// otherwise maximized.
					if (activeShell.getMinimized())
						activeShell.setMinimized(false);
					else if (activeShell.getMaximized())
						activeShell.setMaximized(false);
				}
				
				if (argIsTrue("saveAll", false))
				{
					// false saves every dirty editor without asking for confirmation.
					PlatformUI.getWorkbench().saveAllEditors(false);
				}
				
				if (argIsTrue("close", false))
				{
					PlatformUI.getWorkbench().close();
				}
			}
		});
	}

	@Override
	public void usage()
	{
		printUsage("[-minimize] [-maximize] [-restore] [-saveAll] [-close]");
		System.out.println();
		System.out.println("Minimizes or maximize the workbench window.");
	}
}
