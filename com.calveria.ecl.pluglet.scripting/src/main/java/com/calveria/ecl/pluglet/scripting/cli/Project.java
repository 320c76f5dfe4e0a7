/*
 * Runs project actions on every open project matched by the "name" argument, which may be a
 * wildcard pattern. main stores the arguments in the fields args and index, then for each project
 * steps through every argument. delete, build, refresh and clean each compare args[index] with
 * their own keyword and act only on a match. After each action, waitTerminated blocks until no job
 * holds a rule that conflicts with the project, so actions run one after another in argument
 * order.
 */
package com.calveria.ecl.pluglet.scripting.cli;

import com.calveria.ecl.pluglet.scripting.CLIApplication;
import com.calveria.ecl.pluglet.scripting.ScriptingPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Provides primitive project management capabilities.
 *
 */
public class Project
	extends CLIApplication.AbstractBatchScript
{
	/**
	 * Position of the argument being examined; argValue moves it forward to consume a value.
	 */
	int index;
	String[] args;
	
	@Override
	public void main(String[] _args) throws Exception
	{
		String projectName = arg("name", true);
		
		List<IProject> projects = getMatchingProjects(projectName);
		
		if (projects.isEmpty())
			error("Project " + projectName + " does not match to any existing and opened projects.");
		
		final int len = _args.length;
		args = _args;
		
		for (IProject project : projects)
		{
			// Each argument matches at most one keyword, so "refresh build" first refreshes a
			// project, then builds it.
			for (index = 0; index < len; index++)
			{
				delete(project);
				build(project);
				refresh(project);
				clean(project);
			}
		}
	}

	/**
	 * An empty job carrying the given rule can only start once no other job holds a conflicting
	 * rule, so joining it waits for pending work on that resource.
	 */
	protected void waitTerminated(ISchedulingRule rule)
	{
		Job waitJob = new Job("Waiting resource is available")
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				return Status.OK_STATUS;
			}
		};
		// A system job at DECORATE priority stays out of the progress view and yields to normal
		// jobs.
		waitJob.setSystem(true);
		waitJob.setPriority(Job.DECORATE);
		waitJob.setRule(rule);
		// With the 200 ms delay, join always waits at least that long, even when the rule is free.
		waitJob.schedule(200);
		try
		{
			waitJob.join();
		}
		catch (InterruptedException ex)
		{
			// Interruption is reported as an error status, and the action then counts as finished.
			StatusManager.getManager().handle(
				new Status(IStatus.ERROR,
					ScriptingPlugin.PLUGIN_ID, null, ex));
		}
	}
	
	protected void delete(IProject project) throws CoreException
	{
		if (argIsPresent("delete"))
		{			
			// The first true also deletes the project's contents on disk; the second forces the
			// delete even when resources are out of sync.
			project.delete(true, true, monitor);
			waitTerminated(project);
		}
	}

	protected void build(IProject project) throws CoreException
	{
		if (argIsPresent("build"))
		{			
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
			waitTerminated(project);
		}
	}

	protected void refresh(IProject project) throws CoreException
	{
		if (argIsPresent("refresh"))
		{			
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			waitTerminated(project);
		}
	}

	protected void clean(IProject project) throws CoreException
	{
		if (argIsPresent("clean"))
		{
			project.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
			waitTerminated(project);
		}
	}

	protected void buildAll() throws CoreException
	{
		if (argIsPresent("buildAll"))
		{
			ResourcesPlugin.getWorkspace().build(
				IncrementalProjectBuilder.FULL_BUILD, monitor);
			waitTerminated(ResourcesPlugin.getWorkspace().getRoot());
		}
	}
	
	protected boolean argIsPresent(String arg)
	{
		return arg.equals(args[index]);
	}

	protected String argValue(String arg)
	{
		if (!argIsPresent(arg))
			return null;
		
		// Consumes the following argument as the value; an error is reported when nothing follows.
		if (++index >= args.length)
			error("Missing argument after \"" + arg + "\"");
		
		return args[index];
	}

	protected Boolean argOnOff(String arg)
	{
		String v = argValue(arg);
		if (v == null)
			return null;
		
		// Only the exact, case-sensitive words "on" and "off" are accepted.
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
		printUsage(" -name <projectName> [delete] [clean] [refresh] [build]");
	}
	
	protected List<IProject> getMatchingProjects(String name)
	{
		List<IProject> result = new ArrayList<IProject>();
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		
		// Only names containing a wildcard character are matched as patterns; any other name is
		// looked up by exact name.
		if (containsJoker2(name))
		{
			// Turn the wildcard pattern into a regular expression
			String regex = Pattern.quote(name);
			// Example: "ab*" is quoted as \Qab*\E. The star closes the quote and becomes .*,
			// giving \Qab\E.*\Q\E, and the last step drops the empty \Q\E, leaving \Qab\E.*, which
			// matches "ABC" because case is ignored.
			regex = regex.replaceAll("[*@#]", "\\\\E.*\\\\Q");
			// Each '?' matches exactly one character.
			regex = regex.replaceAll("[?]", "\\\\E.\\\\Q");
			// A bracket group is lifted out of the quote so that it acts as a regex character
			// class, such as [ab].
			regex = regex.replaceAll("(\\[[^]]+\\])", "\\\\E$1\\\\Q");
			regex = regex.replaceAll("\\\\Q\\\\E", "");
			
			Pattern ptrn = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			
			for (IProject p2 : root.getProjects())
			{
				Matcher m = ptrn.matcher(p2.getName());
				
				if (m.matches())
				{
					// Matched projects must still exist and be open, as in the direct lookup.
					if (p2.exists() && p2.isOpen())
						result.add(p2);
				}
			}
			
			return result;
		}
		else
		{
			IProject project = root.getProject(name);
		
			if (project.exists() && project.isOpen())
				result.add(project);
			return result;
		}
	}
	
	protected boolean containsJoker2(String str)
	{
		char c;
		
		for (int i = 0, l = str.length(); i < l; i++)
		{
			// Any one of these five characters switches to pattern matching.
			if (((c = str.charAt(i)) == '*')
				|| (c == '?')
				|| (c == '@')
				|| (c == '#')
				|| (c == '['))
					return true;
		}
		
		return false;
	}
}
