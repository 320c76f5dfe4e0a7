/*
 * Prints the registered scripts in sorted order, each under the shortest class-name suffix that
 * tells it apart from the others. getTree files every batch script, plus every action-context
 * script with "all", into a Tree keyed by class-name segments in reverse order, simple name first.
 * collectScripts stops descending at the first subtree that holds a single script and uses that
 * node's path as the display name. "full" replaces these names with fully qualified class names.
 */
package com.calveria.ecl.pluglet.scripting.cli;

import com.calveria.ecl.pluglet.scripting.CLIApplication;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IBatchScript;
import com.calveria.ecl.pluglet.scripting.iscript.IScript;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Displays the list of all available scripts.<br>
*
*/
public class Help
	extends CLIApplication.AbstractBatchScript
{
	@Override
	public void main(String[] args) throws Exception
	{
		boolean all = argIsTrue("all", false);
		boolean full = argIsTrue("full", false);

		Tree t = getTree(all);
		
		Map<String, IScript> scripts = new HashMap<String, IScript>();
		t.collectScripts(scripts);
		
		if (full)
		{
			// Keyed by class name, so two entries backed by the same class collapse into one.
			Map<String, IScript> scripts2 = new HashMap<String, IScript>(scripts.size());
			for (Map.Entry<String, IScript> me : scripts.entrySet())
				scripts2.put(me.getValue().getClass().getName(), me.getValue());
			scripts = scripts2;
		}
		
		List<String> names = new ArrayList<String>(scripts.keySet());
		Collections.sort(names);
		
		System.out.println("ab.exe <script> [optional arguments...]");
		System.out.println();
		System.out.println("This is the list of all available scripts:");
		for (String s : names)
		{
			IScript sc = scripts.get(s);
			
			System.out.print(" - ");
			System.out.print(s);
			
			// The (A)/(B) markers and the legend below are shown only with -all; a script
			// implementing both interfaces gets both markers.
			if (all)
			{
				if (sc instanceof IActionScript)
					System.out.print(" (A)");
				if (sc instanceof IBatchScript)
					System.out.print(" (B)");
			}
			
			System.out.println();
		}
		
		if (all)
		{
			System.out.println("___");
			System.out.println("(A) Arguments are /prj/path/to/resource[/EMF-uri]");
			System.out.println("(B) Usage is available using the -h switch.");
		}
	}
	
	@Override
	public void usage()
	{
		printUsage("[-all]", "[-full]");
		System.out.println();
		System.out.println("Displays the list of all available scripts.");
	}
	
	protected Tree getTree(boolean all)
	{
		// The root has no parent and no name; path() returns "" for it and stops its upward walk
		// there.
		Tree t = new Tree(null, null);
		
		for (IBatchScript sc : ScriptManager.getInstance().getBatchScripts())
			t.add(sc);
		
		if (all)
		{
			for (ActionScriptContext ctx : ScriptManager.getInstance().getActionScriptContexts())
				t.add(ctx.getScript());
		}
		
		return t;
	}
	
	protected static class Tree
	{
		IScript script;
		Tree parent;
		
		String name;
		Map<String, Tree> child;
		
		public Tree(Tree parent, String name)
		{
			this.parent = parent;
			this.name = name;
		}
		
		@Override
		public String toString()
		{
			if (script != null)
				return script.toString();
			if (name != null)
				return name;
			return super.toString();
		}
		
		/**
		 * Counts the scripts stored in this node and all its descendants, not the nodes.
		 */
		public int size()
		{
			int size = (script != null) ? 1 : 0;
			
			if (child != null)
			{
				for (Tree t : child.values())
					size += t.size();
				
				return size;
			}
			else
				return size;
		}
		
		public String path()
		{
			if (parent == null)
				return "";
			
			// Joins names from this node up to, but not including, the root: a node "cli" under
			// "Dir" gives "cli.Dir", which reads in package order because the tree stores the
			// segments reversed.
			StringBuilder sb = new StringBuilder(name);
			
			Tree tr = parent;
			
			while (tr.parent != null)
			{
				sb.append('.').append(tr.name);
				tr = tr.parent;
			}
			
			return sb.toString();
		}
		
		/**
		 * Returns the first script found in the subtree, in hash map order; collectScripts calls
		 * it only when the subtree holds exactly one.
		 */
		IScript findScript()
		{
			if (script != null)
				return script;
			
			if (child != null)
			{
				for (Tree t : child.values())
				{
					IScript s = t.findScript();
					if (s != null)
						return s;
				}
				
				return null;
			}
			else
				return null;
		}

		public void collectScripts(Map<String, IScript> result)
		{
			// Example: with a.cli.Dir and b.cli.Dir, the node "Dir" has size 2 and so does its
			// child "cli", so the walk reaches "a" and "b" and names them "a.cli.Dir" and
			// "b.cli.Dir"; a lone x.Help stops at "Help".
			if (size() != 1)
			{
				for (Tree t : child.values())
					t.collectScripts(result);
			}
			else
			{
				String path = path();
				result.put(path, findScript());
			}
		}
		
		/**
		 * Gathers every script in the subtree, each once, in no set order.
		 */
		public void collectScripts(List<IScript> result)
		{
			if (script != null)
				result.add(script);
			
			if (child != null)
			{
				for (Tree t : child.values())
					t.collectScripts(result);
			}
		}

		public void add(IScript script)
		{
			List<String> path = new ArrayList<String>();
			
			// Class name segments in reverse order (simple name first)
			for (String s : script.getClass().getName().split("\\."))
				path.add(0, s);
			
			Tree current = this;
			
			for (String name : path)
			{
				if (current.child == null)
					current.child = new HashMap<String, Tree>();

				Tree tr = current.child.get(name);
				
				if (tr == null)
				{
					current.child.put(name, tr = new Tree(current, name));
				}
				
				current = tr;
			}
			
			// Adding a second script of the same class replaces the first at this node.
			current.script = script;
		}
	}
}
