package com.calveria.ecl.pluglet.scripting.ant;

import com.calveria.ecl.pluglet.scripting.CLIApplication;
import com.calveria.ecl.pluglet.scripting.ScriptingPlugin;
import com.calveria.ecl.pluglet.scripting.iscript.IBatchScript;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * This ant task to run the batch of scripting language 
 */
public class BatchTask extends Task {
	
	/** The id of the pluglet */
	protected String pluglet;
	
	/** The name of scripting batch */
	protected String script;
	
	protected List<Arg> args = new ArrayList<Arg>();
	

	/**
	 * Get the pluglet id
	 * @return The id of the pluglet
	 */
	public String getPluglet() {
		return pluglet;
	}

	/**
	 * Set the pluglet id
	 * @param pluglet The pluglet id
	 */
	public void setPluglet(String pluglet) {
		this.pluglet = pluglet;
	}

	/**
	 * Get the batch name
	 * @return The batch name;
	 */
	public String getScript() {
		return script;
	}

	/**
	 * Set the batch name
	 * @param script	The batch name;
	 */
	public void setScript(String script) {
		this.script = script;
	}

	/**
	 * Add a new argument
	 * @param arg	The argument to add.
	 */
	public void addArg(Arg arg) {
		args.add(arg);
	}
	
	/**
	 * Execute the ant task
	 * @throws BuildException
	 */
	public void execute() throws BuildException {
		// Check the params
		if ((script == null) || (script.length() == 0)) {
			throw new BuildException(Messages.BatchTask_SCRIPT_ATTR_MUST_BE_SET);
		}
		if ((pluglet == null) || (pluglet.length() == 0)) {
			throw new BuildException(Messages.BatchTask_PLUGLET_ATTR_MUST_BE_SET);
		}
		
		// Run the batch script
		runBatch();
	}

	/**
	 * Run the scripting batch.
	 * 
	 */
	@SuppressWarnings("restriction")
	private void runBatch() {
		// A missing bundle is only reported on standard output; the lookup of the batch script
		// still runs and decides whether the task fails.
		IBatchScript batchScript = null;
		try {
			// Start the plug-in
			Bundle bundle = ScriptingPlugin.getDefault().forceStarting(pluglet);
			if (bundle == null) {
				System.out.println("Cannot find the bundle: " + pluglet);
			}
			// Get the batch script
			batchScript = ScriptManager.getInstance().getBatchScript(
					pluglet, 
					script);
		}catch(NoSuchElementException e) {
			// Every failure while starting the bundle or finding the script, checked or not,
			// leaves the task as a BuildException.
			throw new BuildException(e);
		}catch(BundleException e) {
			throw new BuildException(e);
		}catch(Throwable t) {
			throw new BuildException(t);
		}

		
		// Build the arguments
		Map<String, String[]> mapargs = new HashMap<String, String[]>();
		List<String> unparsed = new ArrayList<String>();
		// Each argument is passed twice: as a one-value map entry, and as "-name value" in the
		// unparsed list that AbstractBatchScript re-parses. An empty or missing value adds only
		// "-name". A repeated name keeps the last value in the map but both pairs in the list.
		for (Arg arg : args) {		
			String name = arg.getName();
			String value = arg.getValue();
			if (value == null) {
				value = "";
			}
			mapargs.put(name, new String[] { value });
			unparsed.add(CLIApplication.OPTION_PREFIX + name);
			if (value.length() > 0) {
				unparsed.add(value);
			}
		}
		mapargs.put(CLIApplication.UNPARSED_ARGS, unparsed.toArray(new String[unparsed.size()]));

		// Run the script
		batchScript.run(mapargs);
	}
}
