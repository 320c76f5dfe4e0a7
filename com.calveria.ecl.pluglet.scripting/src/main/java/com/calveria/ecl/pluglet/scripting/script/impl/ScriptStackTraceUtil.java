/*
 * Prints a script's uncaught Throwable to a console error stream that is newly obtained from Trace
 * for each call. One lazily created shared instance serves every caller.
 */
package com.calveria.ecl.pluglet.scripting.script.impl;

import com.calveria.ecl.pluglet.scripting.iscript.IScript;
import com.calveria.ecl.pluglet.scripting.script.Trace;

import java.io.PrintStream;

public class ScriptStackTraceUtil{

	private static ScriptStackTraceUtil instance;

	private ScriptStackTraceUtil(){
	}

	public static ScriptStackTraceUtil getInstance() {
		if (instance == null)
			instance = new ScriptStackTraceUtil();
		return instance;
	}

	/**
	 * Prints the Throwable's toString, then one tab-indented "at" line per stack frame. Only this
	 * Throwable's own frames are printed.
	 */
	public void printStackTrace(IScript script, Throwable t) {
		PrintStream consoleErrorStream = Trace.getInstance().newConsoleErrorPrintStream();
		StackTraceElement[] stackTrace = t.getStackTrace();
		consoleErrorStream.println(t);
		for (StackTraceElement stackTraceElement : stackTrace) {
			consoleErrorStream.println("\tat " + stackTraceElement);
		}
	}
}
