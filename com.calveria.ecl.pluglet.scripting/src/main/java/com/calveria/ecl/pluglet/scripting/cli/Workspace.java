/*
 * Changes workspace settings and runs workspace-wide refresh, clean and build from keyword
 * arguments. main walks the arguments with the shared index, and each method compares args[index]
 * with its own keyword. autoBuild and autoRefresh also consume the next argument as an on/off
 * value. Within one position the order of checks is fixed, but overall the actions follow argument
 * order.
 */
package com.calveria.ecl.pluglet.scripting.cli;

import com.calveria.ecl.pluglet.scripting.CLIApplication;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Provides primitive workspace settings management
 *
 */
public class Workspace
	extends CLIApplication.AbstractBatchScript
{
	int index;
	String[] args;
	
	@Override
	public void main(String[] _args) throws Exception
	{
		final int len = _args.length;
		args = _args;
		
		// Example: for "autoBuild off refresh", position 0 matches autoBuild, which moves index to
		// 1 to read "off"; no keyword matches "off", and the loop's increment moves to 2, where
		// refresh runs.
		for (index = 0; index < len; index++)
		{
			autoBuild();
			autoRefresh();
			
			refresh();
			cleanAll();
			buildAll();
		}
	}

	protected void autoBuild()
	{
		Boolean value = argOnOff("autoBuild");
		if (value != null)
		{
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceDescription description = workspace.getDescription();
			// The new setting takes effect only once the description is passed back through
			// setDescription.
			description.setAutoBuilding(value);
			
			try
			{
				workspace.setDescription(description);
			}
			catch (CoreException e)
			{
				error(e);
			}
		}
	}
	
	protected void autoRefresh()
	{
		Boolean value = argOnOff("autoRefresh");
		if (value != null)
		{
			// Stored in the Resources plugin preferences rather than in the workspace description.
			ResourcesPlugin.getPlugin().getPluginPreferences()
				.setValue(ResourcesPlugin.PREF_AUTO_REFRESH, value);
		}
	}
	
	protected void refresh() throws CoreException
	{
		if (argIsPresent("refresh"))
		{			
			// DEPTH_INFINITE refreshes every project in the workspace, with all of its contents.
			ResourcesPlugin.getWorkspace().getRoot().refreshLocal(
				IResource.DEPTH_INFINITE, monitor);
		}
	}

	protected void cleanAll() throws CoreException
	{
		if (argIsPresent("cleanAll"))
		{
			ResourcesPlugin.getWorkspace().build(
				IncrementalProjectBuilder.CLEAN_BUILD, monitor);
		}
	}

	protected void buildAll() throws CoreException
	{
		if (argIsPresent("buildAll"))
		{
			ResourcesPlugin.getWorkspace().build(
				IncrementalProjectBuilder.FULL_BUILD, monitor);
		}
	}
	
	/*
	 * Arguments management 
	 */
	protected boolean argIsPresent(String arg)
	{
		return arg.equals(args[index]);
	}

	protected String argValue(String arg)
	{
		if (!argIsPresent(arg))
			return null;
		
		if (++index >= args.length)
			error("Missing argument after \"" + arg + "\"");
		
		return args[index];
	}

	protected Boolean argOnOff(String arg)
	{
		String v = argValue(arg);
		if (v == null)
			return null;
		
		if ("on".equals(v))
			return true;
		if ("off".equals(v))
			return false;
		
		error("Argument \"" + arg + "\" expects \"on\" or \"off\" but got \"" + v + "\" instead.");
		return null;
	}

	@Override
	public void usage()
	{
		printUsage("[refresh] [cleanAll] [buildAll] [autoBuild <on/off>] [autoRefresh <on/off>]");
		System.out.println();
		System.out.println("Modifies the workspace settings.");
	}
}
