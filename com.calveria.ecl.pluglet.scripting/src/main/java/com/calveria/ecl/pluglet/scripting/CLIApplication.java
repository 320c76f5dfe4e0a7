package com.calveria.ecl.pluglet.scripting;

import com.calveria.ecl.pluglet.scripting.iscript.IBatchScript;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.application.ApplicationHandle;

/**
 * Command-Line Interface Application.
 * 
 */
public class CLIApplication implements IApplication {
	/**
	 * = 'script'
	 */
	private static final String SCRIPT_OPTION = "script";
	/**
	 * = 'pluglet'
	 */
	private static final String PLUGLET_OPTION = "pluglet";
	/**
	 * Map key under which the raw option tokens are passed, with -pluglet, -script and their
	 * values removed; AbstractBatchScript.run parses its options from this entry.
	 */
	public static final String UNPARSED_ARGS = "cli.application.unparsed.args";
	/**
	 * Key of the argsMap entry holding the launcher line printed at the top of usage().
	 */
	public static final String USAGE_EXE_PREFIX = "usage.exe.prefix.string";
	public static final String OPTION_PREFIX = "-";
	private static final String INLINE_FILE_OPTION = OPTION_PREFIX + '@';
	/**
	 * The map of arguments and parameters
	 */
	protected Map<String, List<String>> argsMap;	
	
	/**
	 * Set by start so the static usage() can print the launcher line; empty until then.
	 */
	public static Map<String, List<String>> argsMapforUsage = Collections.emptyMap();

	/**
	 * Start the application.
	 */
	public Object start(IApplicationContext context) throws Exception {
		argsMap = parseArgs((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS));

		// Signals the platform that the application has started, before the pluglet bundle is
		// loaded.
		context.applicationRunning();

		/* Get the pluglet name from the command line */
		String pluglet = singleArg(PLUGLET_OPTION);

		/* eagerly start the bundle of the pluglet to load the Activator */
		Bundle bundle = ScriptingPlugin.getDefault().forceStarting(pluglet);
		// error() throws ErrorException. Only batchScript.run is inside the try below, so this and
		// a failed singleArg leave start as an exception, not as a return code.
		if (bundle == null) {
			error("Can not find bundle: " + pluglet);
		}

		/* the name of the script to be running */
		String script = singleArg(SCRIPT_OPTION);
		IBatchScript batchScript = ScriptManager.getInstance().getBatchScript(pluglet, script);

		/* inject some arguments */
		String applicationString = "";
		if (context instanceof ApplicationHandle) {
			ApplicationHandle handle = (ApplicationHandle) context;
			if (handle.getApplicationDescriptor() != null)
				applicationString = " -application " + handle.getApplicationDescriptor().getApplicationId();
		}
		// The usage header is built only after -pluglet and -script were read, so it can repeat
		// both values.
		argsMap.put(
				USAGE_EXE_PREFIX,
				Collections.singletonList("\teclipsec.exe -vm jre/bin/java.exe -nosplash [-data <my_workspace>] --launcher.suppressErrors" + applicationString + '\n'
						+ "\t " + OPTION_PREFIX + PLUGLET_OPTION + " " + pluglet + " " + OPTION_PREFIX + SCRIPT_OPTION
						+ " " + script));
		argsMapforUsage = argsMap;
				
		Map<String, String[]> args = parse();
		// An ErrorException from the script becomes the exit code of the application; any other
		// exception propagates.
		try {
			batchScript.run(args);
		} catch (ErrorException err) {
			return err.getReturnCode();
		}

		return IApplication.EXIT_OK;

	}	

	/**
	 * Give the parsed arguments to the batch script.
	 * @return the arguments as the IBatchScript requires them
	 * @throws IOException when the arguments cannot be read
	 */
	public Map<String, String[]> parse() throws IOException {
		/* convert to Translation IBatchScript -> IBatchScript requirement */
		Map<String, String[]> args = new LinkedHashMap<String, String[]>();
		// Same keys and order as argsMap, including UNPARSED_ARGS, USAGE_EXE_PREFIX and the null
		// key for loose values.
		for (Entry<String, List<String>> entry : argsMap.entrySet())
			args.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
		return args;
	}

	/**
	 * get the log service
	 * @return
	 */
	private static FrameworkLog retrieveFrameworkLog() {
		// Looks up the framework log through the scripting plug-in's own bundle context; used to
		// redirect the platform log to the -log file.
		Bundle bundle = ScriptingPlugin.getDefault().getBundle();
		BundleContext context = bundle.getBundleContext();
		ServiceReference serviceReference = context.getServiceReference(FrameworkLog.class.getName());
		return (FrameworkLog) context.getService(serviceReference);
	}
	
	/**
	 * Retrieve the value of a CLI option
	 * @param key the option
	 * @return the value
	 */
	protected String singleArg(final String key) {
		// Exactly one value is required. error() always throws, so the fall-through from case 0
		// and the final return are never reached.
		List<String> values = argsMap.get(key);
		switch (values == null ? 0 : values.size()) {
		case 0:
			error("Missing arg for : " + key);
			//$FALL-THROUGH$
		case 1:
			return values.get(0);
		default:
			error("Too much args for : " + key);
		}
		return null;
	}
	
	/**
	 * Exit the platform with a return code of -1. 
	 * @param s the cause message
	 */
	protected static void error(String s) {
		// Every error variant throws ErrorException; none of them returns.
		error(s, -1);
	}
	/**
	 * Exit the platform with a return code. 
	 * @param s the cause message
	 * @param returnCode the exit code
	 */
	protected static void error(String s, int returnCode) {
		throw new ErrorException(s, returnCode);
	}
	
	protected static void error(Throwable s, int returnCode) {		
		throw new ErrorException(s, returnCode);
	}
	
	protected static void error(Throwable s) {
		error(s, -1);
	}
	
	/** A String exception */
	public static class ErrorException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		/**
		 * Exit code handed back by start when this exception comes out of batchScript.run.
		 */
		protected int returnCode;
		
		public ErrorException(Throwable cause, int returnCode) {
			super(cause);
			this.returnCode = returnCode;
		}
		
		public ErrorException(String name, int returnCode) {
			super(name);
			this.returnCode = returnCode;
		}
		
		public int getReturnCode() {
			return returnCode;			
		}		
	}
	/**
	 * Parse CLI options from a single String.
	 * <p>
	 * This method mimic the behaviour of the JVM to parse the command line from a single String
	 * </p>
	 * 
	 * @param commandLine a single line of options
	 * @return a Map of arguments ready to be used by the IBatchScript.
	 */
	public Map<String, String[]> parseArgs(final String commandLine) {
		/* first iteration */
		List<String> ret = new ArrayList<String>();
		// An IOException while reading keeps the tokens gathered so far.
		StringReader reader = new StringReader(commandLine);
		String token;
		try {
			while ((token = parseToken(reader)) != null) {
				// Variables are substituted before the inline-file check, so a "%X%" that expands
				// to "-@file" is read as an inline file.
				token = substEnvVars(token);
				if (token.startsWith(INLINE_FILE_OPTION)) {
					ret.addAll(parseFile(token.substring(INLINE_FILE_OPTION.length())));
				} else {
					ret.add(token);
				}
			}
		} catch (IOException e) {
			/* ignore this exception */
		}


		/* big process anyway */
		Map<String, List<String>> argsMap = parseArgs(ret.toArray(new String[ret.size()]));
		/* convert to the Translation IBatchScript -> IBatchScript requirement */
		Map<String, String[]> args = new LinkedHashMap<String, String[]>();
		for (Entry<String, List<String>> entry : argsMap.entrySet())
			args.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
		return args;
	}

	/**
	 * Parse an Java command line similar of args array.
	 * 
	 * @param args
	 *            the array of strings:
	 *            <pre>-a b c -d</pre>
	 *            will become the map :
	 *            <pre>
	 * [a] = [b]
	 * [null] = [c]
	 * [d] = []
	 * [unparsed args] = .... // the args without the pluglet and script options
	 *            </pre>
	 * @return a Map containing a key for each option, and the list of its parameters. It is possible to map null,
	 *         which is the standard value for parameters that does not belong to an option.
	 */
	protected Map<String, List<String>> parseArgs(String[] args) {
		/* extract unparsed */
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		List<String> unparsed = new ArrayList<String>(args.length);
		{
			// Each token is added one step late, so that when it is -pluglet or -script both it
			// and the following value can be dropped. Example: "-pluglet p -x v" gives ["-x",
			// "v"].
			String prev = null;
			for (String s : args) {
				if (prev != null && (prev.equals(OPTION_PREFIX + PLUGLET_OPTION) || prev.equals(OPTION_PREFIX + SCRIPT_OPTION))) {
					s = null;
				} else if (prev != null) {
					unparsed.addAll(prev.startsWith(INLINE_FILE_OPTION) ? parseFile(prev.substring(INLINE_FILE_OPTION.length())) : Collections.singletonList(prev));
				}
				prev = s;
			}
			if (prev != null)
				unparsed.addAll(prev.startsWith(INLINE_FILE_OPTION) ? parseFile(prev.substring(INLINE_FILE_OPTION.length())) : Collections.singletonList(prev));
		}
		result.put(UNPARSED_ARGS, unparsed);

		/* import contents of inline files */
		Collection<String> fullArgs = new ArrayList<String>(args.length);
		// Inline files are expanded again here for the option map; the unparsed list above holds
		// its own expansion.
		for (String s : args) {
			if (s.startsWith(INLINE_FILE_OPTION)) {
				fullArgs.addAll(parseFile(s.substring(INLINE_FILE_OPTION.length())));
			} else {
				fullArgs.add(s);
			}
		}

		List<String> c = null;
		// An option starts or reopens its list; a value joins the current option and then closes
		// it. Each option thus takes at most one value per occurrence, further values go under the
		// null key, and a repeated option appends to the same list.
		for (String s : fullArgs) {
			if (s.startsWith(OPTION_PREFIX)) {
				/* if flag : reset current pointer */
				s = s.substring(OPTION_PREFIX.length());
				c = result.get(s);
				if (c == null)
					result.put(s, c = new ArrayList<String>());
			} else {
				if (c == null) {
					c = result.get(null);
					if (c == null)
						result.put(null, c = new ArrayList<String>());
				}
				/* if parameter : add the list to the argument */
				c.add(s);
				c = null;
			}
		}
		/* make sure arrays have minimal size */
		List<String> EMPTY = Collections.emptyList();
		{
			// Empty lists share one immutable empty list, so entries of bare switches cannot be
			// added to afterwards.
			for (Entry<String, List<String>> entry : result.entrySet()) {
				List<String> c2 = entry.getValue();
				if (c2.size() == 0) {
					entry.setValue(EMPTY);
				} else {
					if(c2 instanceof ArrayList)
						((ArrayList<String>) c2).trimToSize();
				}				
			}
		}
		return result;
	}

	/**
	 * Parse a file as a batch script.
	 * <p/>
	 * Individual lines ar e separated according to the rules of the JVM <br>
	 * For each line :
	 * <ul>
	 * <li>detect tokens</li>
	 * <li>substitute environment variables</li>
	 * <li>detect inline file option</li>
	 * </ul>
	 * 
	 * @param file
	 *            the file to be parsed
	 * @return the list of arguments ready to be passed to {@link #parseArgs(String[])}
	 */
	protected List<String> parseFile(String file) {
		List<String> ret = new ArrayList<String>();
		String token;
		File f = new File(file);
		// A missing or unreadable file adds no tokens and raises no error; a read failure keeps
		// what was read so far. Nested "-@" tokens are followed recursively.
		if (f.canRead()) {
			try {
				Reader reader = new BufferedReader(new FileReader(f));
				while ((token = parseToken(reader)) != null) {
					token = substEnvVars(token);
					if (token.startsWith(INLINE_FILE_OPTION)) {
						ret.addAll(parseFile(token.substring(INLINE_FILE_OPTION.length())));
					} else {
						ret.add(token);
					}
				}
			} catch (IOException e) {
				return ret;
			}
		}
		return ret;
	}

	/**
	 * Extract a token from a stream.
	 * 
	 * @param reader
	 *            stream to be read.
	 * @return the first token
	 * @throws IOException
	 */
	protected String parseToken(Reader reader) throws IOException {
		// Whitespace before the token is skipped; end of input returns null.
		StringBuilder sb = new StringBuilder();
		int c = 0;
		do {
			c = reader.read();
		} while (c != -1 && Character.isWhitespace((char) c));
		if (c == -1) {
			return null;
		}

		// Quotes count only as the first character. Inside, a backslash before the closing quote
		// gives the quote and any other backslash pair is kept: "a\"b" gives a"b, while "a\nb"
		// keeps the backslash.
		if (c == '\'' || c == '"') {
			// handle quoted token
			char quote = (char) c;
			while ((c = reader.read()) != -1 && c != quote) {
				if (c == '\\') {
					// check for escaping;
					int d = reader.read();
					if (d == -1) {
						// append anti-slash
						sb.append((char) c);
						break;
					}
					if (d == quote) {
						sb.append(quote);
						continue;
					}
					sb.append((char) c).append((char) d);
				} else {
					sb.append((char) c);
				}
			}
			// An unterminated quote keeps its opening quote in front, e.g. input 'ab gives 'ab.
			if (c == -1)
				sb.insert(0, quote);
		} else {
			// handle naked token
			do {
				sb.append((char) c);
				c = reader.read();
			} while (c != -1 && !Character.isWhitespace(c));
		}
		return sb.toString();
	}

	/**
	 * Substitute environment variables recursively.
	 * 
	 * @param s
	 *            the source String
	 * @return the String with variables substituted.
	 */
	protected String substEnvVars(String s) {
		// Replaces the first %NAME% with System.getenv(NAME) and rescans the whole result, so
		// substituted text is scanned again. A single '%' without a partner is left unchanged.
		// Example: "%HOME%/x" with HOME=/h gives "/h/x".
		int start = s.indexOf('%');
		if (start >= 0) {
			int end = s.indexOf('%', start + 1);
			if (end >= 0) {
				String pre = s.substring(0, start);
				String env = s.substring(start + 1, end);
				String post = s.substring(end + 1);
				String val = System.getenv(env);
				return substEnvVars(pre + val + post);
			}
		}
		return s;
	}

	public void stop() {
		// do nothing
	}

	/**
	 * Display usage page according to the application args and the command specific args
	 * 
	 * @param cli_args
	 * @param options
	 */
	public static void usage(Map<String, List<String>> cli_args, String... options) {
		// we write this to the standard output
		PrintStream out = System.out;
		// An empty string in options ends the line; the next option starts on a new line indented
		// by a tab and a space. Example: ("-a", "", "-b") prints "\t -a " then "\t -b".
		out.print("Usage:\n");
		{
			// print application line
			List<String> list = cli_args.get(USAGE_EXE_PREFIX);
			if (list != null && list.size() > 0) {
				boolean first = true;
				for (String s : list) {
					if (!first)
						out.print(' ');
					first = false;
					out.print(s);
				}
				out.println();
			}
		}
		if (options.length > 0) {
			// print command line.
			int col = 0;
			boolean brk = false;
			out.print("\t");
			col += 8; // 8 = 1 tab width
			for (String s : options) {
				int l = s.length();
				if (brk) {
					brk = false;
					out.println();
					out.print("\t ");
					col = 9; // 9 = 1 tab width + 1 space
				} else {
					out.print(" ");
					col += 1;
				}
				if (l > 0) {
					out.print(s);
					col += l;
				} else {
					// l == 0 => break
					brk = true;
				}
			}
		}
		out.println();
	}

	/**
	 * Get the ONLY value for an option
	 * 
	 * @param cli_args
	 *            from command line, as parsed by {@link CLIApplication#parseArgs(String)}
	 * @param option
	 *            the option
	 * @param mandatory
	 *            true if missing argument is a trouble (and will call error())
	 * @return the value of the option, or null if not set
	 */
	public static String arg(Map<String, String[]> cli_args, String option, boolean mandatory) {
		// A missing option, or one present without a value, gives null unless mandatory. error()
		// throws, so the fall-through into case 1 is never taken.
		String a[] = cli_args.get(option);
		if (a == null) {
			if (!mandatory)
				return null;
			error("Mandatory option \"" + OPTION_PREFIX + option + "\" not found on command line");
		}
		switch (a.length) {
		case 0:
			if (mandatory) {
				error("Missing argument for mandatory option \"" + OPTION_PREFIX + option + "\" on command line");
			} else {
				return null;
			}
			// $FALL-THROUGH$
		case 1:
			return a[0];
		default:
			error("Too many arguments for mandatory option \"" + OPTION_PREFIX + option + "\" on command line");
		}
		return a[0];
	}

	/**
	 * Get all the values for an option
	 * 
	 * @param cli_args
	 *            from command line, as parsed by {@link CLIApplication#parseArgs(String[])}
	 * @param option
	 *            the option
	 * @param mandatory
	 *            true if missing argument is a trouble (and will call error())
	 * @return the values of the option, or an empty array if not set
	 */
	public static String[] args(Map<String, String[]> cli_args, String option, boolean mandatory) {
		// The returned array is the map's own, not a copy.
		String a[] = cli_args.get(option);
		if (a == null) {
			if (!mandatory)
				return new String[0];
			error("Mandatory option \"" + OPTION_PREFIX + option + "\" not found on command line");
		}
		return a;
	}

	/**
	 * Check if the argument is set to a boolean value.
	 * <p>
	 * This method use the string value. Take care of the switch behavior.
	 * </p>
	 * 
	 * @param cli_args
	 *            from command line, as parsed by {@link CLIApplication#parseArgs(String[])}
	 * @param option
	 *            the option
	 * @param defaultValue
	 *            false by default
	 * @return true if the string is "yes" or "true" or "1" or "on".
	 */
	public static boolean argIsTrue(Map<String, String[]> cli_args, String option, boolean defaultValue) {
		// The last value decides. An option given without a value, a switch like "-verbose",
		// yields an empty array and therefore true; "-verbose no" gives false.
		String[] ary = cli_args.get(option);
		if (ary == null)
			return defaultValue;
		boolean ret = true;
		for (String s : ary) {
			if (strMeansTrue(s)) {
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Check if a string holds a boolean value
	 * 
	 * @param s
	 *            the string
	 * @return true if s = yes|true|1|on
	 */
	public static boolean strMeansTrue(String s) {
		// Case is ignored, so "YES" and "On" also count as true.
		if ("yes".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s)
				|| "on".equalsIgnoreCase(s))
			return true;
		return false;
	}

	/**
	 * Check if a String[] contains one of the fiven options.
	 * 
	 * @param cli_args
	 * @param options
	 * @return true if at least one option if set
	 */
	public static boolean hasOption(Map<String, String[]> cli_args, String... options) {
		// Only the presence of the key counts, whatever its values.
		for (String s : options) {
			if (cli_args.containsKey(s))
				return true;
		}
		return false;
	}

	/**
	 * Some useful methods for command line.
	 */
	public static abstract class AbstractBatchScript implements IBatchScript {

		/**
		 * run is final: it parses the options, handles help, -log and -verbose, times main and
		 * always calls cleanup.
		 */
		private static final String LOG_OPTION = "log";

		private static final String VERBOSE_OPTION = "verbose";

		protected boolean verbose = false;

		protected File log = null;

		/**
		 * A token equal to any of these anywhere in the unparsed arguments, even in a value
		 * position, shows usage instead of running main.
		 */
		protected String[] help_options = { OPTION_PREFIX + "h", OPTION_PREFIX + "help", "--help", OPTION_PREFIX + "?",
				"?", "/?" };

		protected long cpuClock = 0;
		protected long realClock = 0;

		public class ConsoleMonitor extends NullProgressMonitor {

			protected boolean running = false;
			String name = null;
			private Thread thread;
			final AbstractBatchScript batchScript = AbstractBatchScript.this;

			protected ConsoleMonitor() {
			}

			public void stop() {
				if (thread != null) {
					running = false;
					try {
						// Waits at most two monitor periods for the thread, then prints the last
						// pending name.
						thread.join(monitorPeriod * 2);
					} catch (InterruptedException e) {
					}
					if (name != null && name.length() > 0) {
						verbose(name);
						name = null;
					}

				}
			}

			@Override
			protected void finalize() {
				stop();
			}

			protected void initThread() {
				if (thread == null) {
					// A daemon thread, so it never keeps the JVM alive.
					thread = new ConsoleMonitorThread(this, "CLI Progress Monitor");
					thread.setDaemon(true);
					thread.start();
				}
			}

			/**
			 * With monitorPeriod 0 no thread exists and the name is printed at once through
			 * verbose; otherwise it is only stored in the name field.
			 */
			private synchronized void name(String name) {
				if (monitorPeriod > 0) {
					initThread();
				}
				this.name = name;
				if (thread == null && name != null && name.trim().length() > 0) {
					verbose(name);
					name = null;
				}

			}

			@Override
			public void subTask(String name) {
				super.subTask(name);
				name(name);
			}

			@Override
			public void beginTask(String name, int totalWork) {
				super.beginTask(name, totalWork);
				name(name);
			}

			public void done() {
			}

			@Override
			public void setTaskName(String name) {
				name(name);
			}

		}

		protected ConsoleMonitor monitor = new ConsoleMonitor();
		/**
		 * 0 disables the background monitor thread.
		 */
		protected int monitorPeriod = 0;

		protected Map<String, String[]> cli_args;

		/**
		 * Display usage information.
		 */
		public abstract void usage();

		/**
		 * Print usage information
		 * 
		 * @param options
		 */
		protected void printUsage(String... options) {
			StringBuilder sb = new StringBuilder("[");
			boolean first = true;
			for (String s : help_options) {
				if (!first) {
					sb.append('|');
				} else {
					first = false;
				}
				sb.append(s);
			}
			if (first)
				CLIApplication.usage(CLIApplication.argsMapforUsage,
						arrayCat(array("[" + OPTION_PREFIX + LOG_OPTION + " <file.log>]", "[" + OPTION_PREFIX
								+ VERBOSE_OPTION + "]"), options));
			else
				CLIApplication.usage(CLIApplication.argsMapforUsage,
						arrayCat(array(sb.append(']').toString(), "[" + OPTION_PREFIX + LOG_OPTION + " <file.log>]",
								"[" + OPTION_PREFIX + VERBOSE_OPTION + "]"), options));
		}

		public abstract void main(String[] args) throws Exception;

		protected void cleanup() throws Exception {
			// override if needed
		}

		/**
		 * Get the ONLY value for an option
		 * 
		 * @param option
		 *            the option
		 * @param mandatory
		 *            true if missing argument is a trouble (and will call error())
		 * @return the value of the option, or null if not set
		 */
		protected String arg(String option, boolean mandatory) {
			return CLIApplication.arg(cli_args, option, mandatory);
		}

		/**
		 * Get all the values for an option
		 * 
		 * @param option
		 *            the option
		 * @param mandatory
		 *            true if missing argument is a trouble (and will call error())
		 * @return the values of the option, or an empty array if not set
		 */
		protected String[] args(String option, boolean mandatory) {
			return CLIApplication.args(cli_args, option, mandatory);
		}

		/**
		 * Check if the argument is set to a boolean value.
		 * <p>
		 * This method use the string value. Take care of the switch behavior.
		 * </p>
		 * 
		 * @param option
		 *            the option
		 * @param defaultValue
		 *            false by default
		 * @return true if the string is "yes" or "true" or "1" or "on".
		 */
		protected boolean argIsTrue(String option, boolean defaultValue) {
			return CLIApplication.argIsTrue(cli_args, option, defaultValue);
		}

		protected void verbose(Object o) {
			// Prints only when verbose is on, skips null, and drops a line equal to the one
			// printed before.
			String oTxt = String.valueOf(o);
			if (verbose) {
				if (o != null) {
					if (!oTxt.equals(prevTxt)) {
						prevTxt = oTxt;
						System.out.println(new Date().toString() + " : " + oTxt);
					}
				}
			}
		}

		protected String prevTxt = "";

		protected static void error(Exception cause, int errorLevel) {
			// Prints the message, or the stack trace when there is no message, then rethrows as
			// ErrorException with the given level.
			System.err.println("/!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\");
			if (cause.getMessage() == null) {
				System.err.print("Fatal Error: ");
				cause.printStackTrace(System.err);
			} else {
				System.err.println("Fatal Error: " + cause.getMessage());
			}
			System.err.println("/!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\  /!\\");
			CLIApplication.error(cause, errorLevel);
		}

		protected static void error(Exception cause) {
			int errorCode = -1;
			// An ErrorException keeps its own exit code; anything else exits with -1.
			if (cause instanceof ErrorException)
				errorCode = ((ErrorException) cause).getReturnCode();
			error(cause, errorCode);
		}

		/**
		 * Reference to the {@link CLIApplication#error(String)} method
		 * 
		 * @param s
		 *            the cause message
		 */
		protected static void error(String s) {
			CLIApplication.error(s);
		}
		/**
		 * Reference to the {@link CLIApplication#error(String, int)} method
		 * 
		 * @param s
		 *            the cause message
		 * @param errorLevel
		 *            the exit code
		 */
		protected static void error(String s, int errorLevel) {
			CLIApplication.error(s, errorLevel);
		}

		@Override
		public final void run(Map<String, String[]> args) {
			/*
			 * Create our three special options : help, log, verbose.
			 * The help options are listed in help_options.
			 * The log option does dump all the log output of the platform
			 */

			/* is command = an execution, or a help display ? */
			boolean ok = false;
			// cli_args comes from the unparsed list only; the other entries of args are not read
			// here.
			cli_args = parseArgs(args.get(UNPARSED_ARGS));
			final String[] unparsedArgs = args.get(UNPARSED_ARGS);
			boolean help = arrayContains(unparsedArgs, help_options);
			if (help) {
				usage();
				return;
			}
			try {
				// The parent directories of the log file are created first, and the platform log
				// overwrites the file instead of appending.
				String log_file = arg(LOG_OPTION, false);
				if (log_file != null) {
					log = new File(log_file).getAbsoluteFile();
					log.getParentFile().mkdirs();
					retrieveFrameworkLog().setFile(log, false);
				}
				verbose = argIsTrue(VERBOSE_OPTION, false);

				// Timing starts after option handling, so log setup is not counted.
				realClock = System.currentTimeMillis();
				cpuClock = getCpuClock();

				/* Remove the special options. */
				cli_args.remove(VERBOSE_OPTION);
				// Removed after being read so that main finds only its own options in cli_args.
				cli_args.remove(LOG_OPTION);
				cli_args.remove(UNPARSED_ARGS);

				verbose("Starting " + getClass().getSimpleName() + ".");

				// main gets the raw unparsed tokens, including -log and -verbose; only cli_args is
				// stripped of them.
				main(unparsedArgs);

				ok = true;
			} catch (Exception e) {
				// error(e) always throws, and the finally block still runs. If cleanup also
				// failed, the ErrorException thrown at the end of finally replaces this one.
				error(e);
			} finally {
				{
					Exception ex = null;
					{
						// A cleanup failure is held back until the monitor is stopped and the
						// timings are printed.
						try {
							cleanup();
						} catch (Exception e) {
							ex = e;
						}
					}

					monitor.stop();

					realClock = System.currentTimeMillis() - realClock;
					// Thread CPU time is in nanoseconds; dividing by 1,000,000 gives milliseconds
					// like realClock. Example: 2,500,000,000 ns becomes 2500 and prints as 2.5s.
					cpuClock = (getCpuClock() - cpuClock) / 1000000;

					verbose("Finished " + getClass().getSimpleName() + ".");
					verbose("Used time " + ((double) realClock) / 1000 + "s (real) " + ((double) cpuClock) / 1000
							+ "s (cpu).");
					// The log file is kept only when the run failed.
					if (log != null) {
						CLIApplication.retrieveFrameworkLog().close();
						if (ok)
							log.delete();
					}
					if (ex != null) {
						error(ex);
					}
				}
			}
		}

		/**
		 * get the current thread clock.
		 * 
		 * @return the current thread clock.
		 */
		protected long getCpuClock() {
			// CPU time of the calling thread only; work done in other threads is not counted.
			return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
		}

		protected void correctCpuClock(long ticks) {
			cpuClock -= ticks;
		}

		/**
		 * Check if an array contains an element.
		 * 
		 * @param ary
		 *            an array
		 * @param e
		 *            some elements to check
		 * @return true if the array contains one of the elements
		 */
		protected static <E> boolean arrayContains(E[] ary, E... e) {
			// True when any element of e occurs in ary; removeAll reports whether the set changed.
			return new HashSet<E>(Arrays.asList(ary)).removeAll(Arrays.asList(e));
		}

		/**
		 * Merge arrays in one using the runtime class of the first one.
		 * <p>
		 * The order of the elements does not seem to be stable.
		 * </p>
		 * 
		 * @param <E>
		 *            the type of elements
		 * @param ary
		 *            the arrays
		 * @return a new array
		 */
		@SuppressWarnings("unchecked")
		protected static <E> E[] arrayMerge(E[]... ary) {
			// Duplicates are dropped and first-seen order is kept; the result has the runtime type
			// of the first array. With no arrays it returns null.
			Set<E> merged = new LinkedHashSet<E>();
			for (E[] a : ary)
				merged.addAll(Arrays.asList(a));
			if (ary.length > 0)
				return merged.toArray(Arrays.copyOf(ary[0], merged.size()));
			return null;
		}

		/**
		 * concatenate several arrays.
		 * 
		 * @param <E>
		 *            the type of the first array
		 * @param ary
		 *            an array of arrays
		 * @return the concatenation of all the arrays.
		 */
		@SuppressWarnings("unchecked")
		protected static <E> E[] arrayCat(E[]... ary) {
			// Copying the first array keeps its component type. Example: {"a","b"} and {"c"} give
			// len 3, with the second array copied at offset 2.
			if (ary.length == 0)
				return null;
			int len = 0;
			for (Object[] a : ary)
				len += a.length;

			Object[] ret = Arrays.copyOf(ary[0], len);
			int off = ary[0].length;
			for (int i = 1; i < ary.length; ++i) {
				int l = ary[i].length;
				System.arraycopy(ary[i], 0, ret, off, l);
				off += l;
			}
			return (E[]) ret;
		}

		/**
		 * A quick way to declare an array of elements.
		 * <p/>
		 * This method helps type intersection between several other methods.<br>
		 * Compare :<br>
		 * {@code arrayCat(new String[] {"a", "b"}, new String[] {"c", "d"})} with<br>
		 * {@code arrayCat(array("a", "b"), array("c", "d"))}
		 * 
		 * @param <E>
		 *            the type of the output array
		 * @param ary
		 *            some elements
		 * @return a shortcut to the given elements
		 */
		protected static <E> E[] array(E... ary) {
			return ary;
		}

		/**
		 * Creates a new, opened and derived project in the workspace.
		 * 
		 * @param defaultName
		 *            the name of the project. A number is appended while the name is already used.
		 * @param monitor
		 *            a progress monitory controler, to track down the loading layer
		 * @return the newly created Eclipse project.
		 * @throws CoreException
		 *             in case of Eclipse failure.
		 */
		protected static IProject createProject(String defaultName, IProgressMonitor monitor) throws CoreException {

			// Name clashes are resolved as name, name_2, name_3, and so on.
			IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject(defaultName);
			int cpt = 2;
			while (prj.exists()) {
				prj = ResourcesPlugin.getWorkspace().getRoot().getProject(defaultName + "_" + cpt);
				cpt++;
			}
			prj.create(monitor);
			prj.open(monitor);

			prj.setDerived(true);

			return prj;
		}

		/**
		 * Add the filesAndDirs to the project as links.
		 * 
		 * @param prj
		 *            the eclipse project
		 * @param filesAndDirs
		 *            a list of relative or absolute paths to directories and files
		 * @param monitor
		 *            a progress monitory controler, to track down the loading layer
		 * @throws CoreException
		 *             in case of Eclipse failure.
		 */
		protected static void populateProject(IProject prj, String[] filesAndDirs, IProgressMonitor monitor)
				throws CoreException {
			for (String f : filesAndDirs) {
				File file = new File(f);
				// Paths that are neither a directory nor a file are skipped without error. Links
				// are named after the last path segment, suffixed _2, _3 while that name is taken.
				if (file.isDirectory()) {
					IPath path = Path.fromOSString(file.getAbsolutePath());
					IFolder folder = prj.getFolder(path.lastSegment());
					int cpt = 2;
					while (folder.exists()) {
						folder = prj.getFolder(path.lastSegment() + "_" + cpt);
						cpt++;
					}
					folder.createLink(path, IResource.NONE, monitor);
				} else if (file.isFile()) {
					IPath path = Path.fromOSString(file.getAbsolutePath());
					IFile target = prj.getFile(path.lastSegment());
					int cpt = 2;
					while (target.exists()) {
						target = prj.getFile(path.lastSegment() + "_" + cpt);
						cpt++;
					}
					target.createLink(path, IResource.NONE, monitor);
				}
			}
		}

		/**
		 * Not implemented: always returns null.
		 * 
		 * @param name
		 *            the new name
		 * @param otherProject
		 *            the other project name
		 * @return null
		 */
		protected static IProject importProject(String name, String otherProject) {
			return null;
		}

		/**
		 * ADD a new dependency between two projects.
		 * 
		 * @param toPrj
		 *            the project for which a dependency is added to 'fromPrj'
		 * @param fromPrj
		 *            the dependency needed by 'toPrj'
		 * @param monitor
		 *            a progress monitory controler, to track down the loading layer
		 * @throws CoreException
		 *             in case of Eclipse failure.
		 */
		protected static void addDepedencyTo(IProject toPrj, IProject fromPrj, IProgressMonitor monitor)
				throws CoreException {
			IProjectDescription desc = toPrj.getDescription();
			IProject ref[] = desc.getReferencedProjects();
			boolean found = false;
			// The reference is added only once, and the new description takes effect only through
			// setDescription.
			for (IProject p : ref) {
				if (p.equals(fromPrj)) {
					found = true;
					break;
				}
			}
			if (!found) {
				IProject[] newRef = new IProject[ref.length + 1];
				System.arraycopy(ref, 0, newRef, 0, ref.length);
				newRef[ref.length] = fromPrj;
				desc.setReferencedProjects(newRef);
				toPrj.setDescription(desc, monitor);
			}
		}

		/**
		 * Make sure a project does not exist.
		 * <p>
		 * This method does close and delete the project. It accepts null parameters, so it can be used to close and
		 * nullify a project in one line.
		 * </p>
		 * 
		 * @param prj
		 *            a eclipse project
		 * @param monitor
		 *            for Eclipse progress monitor rendering
		 * @return null
		 */
		protected static IProject deleteProject(IProject prj, IProgressMonitor monitor) throws CoreException {
			if (prj != null) {
				// The project is closed before deletion; delete(true, true, ...) removes its
				// contents on disk as well.
				prj.close(monitor);
				boolean isInWorkspace = true;
				if (isInWorkspace) {
					prj.delete(true, true, monitor);
				} else {
					prj.delete(false, true, monitor);
				}
			}
			return null;
		}

		/**
		 * Force the start of each given plugin.
		 * <p>
		 * An error is raised if a plugin cannot be found or started.
		 * </p>
		 * 
		 * @param pluginIds
		 *            the list of plugin ids to start
		 */
		protected static void forceStartPlugins(String... pluginIds) {
			for (String id : pluginIds) {
				Bundle bundle = null;
				try {
					// error() throws, so the first bundle that cannot be started or found stops
					// the loop.
					bundle = ScriptingPlugin.getDefault().forceStarting(id);
				} catch (BundleException ex) {
					error(ex);
				}
				if (bundle == null)
					error("Can not find bundle: " + id);
			}
		}

		protected String[] expandJoker(String[] filesAndDirs) {
			ArrayList<String> result = new ArrayList<String>(filesAndDirs.length);
			// Names without jokers pass through as absolute paths, whether or not they exist.
			for (String filename : filesAndDirs) {
				List<File> list = expandJoker(filename);
				for (File f : list) {
					result.add(f.getAbsolutePath());					
				}
			}
			return result.toArray(new String[result.size()]);
		}

		/**
		 * Expand a filename that contains '*'
		 * <p>
		 * This method generate the equivalent of the DOS '*.*' list for directories and Unix '*[.*]' list each files/subdirs are inspected.
		 * The '*' character can be anywhere, and is tanslated to any ['.' and other] character.
		 * </p>
		 * 
		 * @param filename
		 *            the filename that can contain jokers
		 * @return the list of the files expanded from this filename
		 */
		protected List<File> expandJoker(String filename) {
			List<File> result = new ArrayList<File>();
			File f = new File(filename);
			String name = f.getName();
			// Jokers in the parent are expanded first. If only the parent has jokers, the plain
			// name is appended to each match without checking that it exists.
			if (containsJoker(filename)) {
				String parent = f.getParent() == null ? "." : f.getParent();
				if (!containsJoker(name)) {
					/* no need to search for subfolders for all others jokers */
					for (File p : expandJoker(parent)) {
						result.add(new File(p, name));
					}
				} else {
					/*
					 * here we try to translate a pattern written in jokers to a regular expression.
					 */
					String regex = Pattern.quote(name);
					// Pattern.quote wraps the name in \Q...\E, and each joker closes and reopens
					// the quote around its regex. Example: "a*.txt" becomes \Qa\E.*\Q.txt\E. '*',
					// '@' and '#' match any run, '?' matches one character, and [...] stays a
					// character class.
					regex = regex.replaceAll("[*@#]", "\\\\E.*\\\\Q");
					regex = regex.replaceAll("[?]", "\\\\E.\\\\Q");
					regex = regex.replaceAll("(\\[[^]]+\\])", "\\\\E$1\\\\Q");
					// Removes the empty quote pairs left when a joker sits at either end of the
					// name.
					regex = regex.replaceAll("\\\\Q\\\\E", "");
					/*
					 * case insensitive pattern, like a DOS style list.
					 */
					Pattern ptrn = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

					for (File p : expandJoker(parent)) {
						File[] listFiles = p.listFiles();
						// listFiles returns null for a parent that is not a readable directory;
						// such parents are skipped.
						if (listFiles != null) {
							for (File child : listFiles) {
								Matcher m = ptrn.matcher(child.getName());
								if (m.matches())
									result.add(child);
							}
						}
					}
				}
			} else {
				result.add(f);
			}
			return result;
		}

		/**
		 * Check if a file join pattern contains jokers characters
		 * 
		 * @param str
		 *            the pattern
		 * @return true if one of the joker character is found
		 */
		protected boolean containsJoker(String str) {
			// Same joker set as the one the regex replacements in expandJoker handle.
			for (int i = 0, l = str.length(); i < l; ++i) {
				switch (str.charAt(i)) {
				case '@':
				case '#':
				case '*':
				case '?':
				case '[':
					return true;
				}
			}
			return false;
		}

		protected boolean autoRepeatOption(String option) {
			// Options that expand jokers also collect repeated values by default.
			return requiresJokerExpansion(option);
		}

		protected boolean requiresJokerExpansion(String option) {
			// By default no option expands jokers, so each option takes one value per occurrence.
			return false;
		}

		protected Map<String, String[]> parseArgs(String[] unparsed) {
			Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();

			// The raw token list is kept under UNPARSED_ARGS; run removes it from cli_args before
			// main.
			map.put(CLIApplication.UNPARSED_ARGS, Arrays.asList(unparsed));

			List<String> current = null;
			boolean autoRepeat = false;
			boolean expandJoker = false;
			// Unlike CLIApplication.parseArgs, an auto-repeat option keeps collecting values until
			// the next option. Example with auto-repeat on "in": "-in a b -o c d" gives in=[a, b],
			// o=[c], null=[d].
			for (String s : unparsed) {
				if (s.startsWith(CLIApplication.OPTION_PREFIX)) {
					/* if flag : reset current pointer */
					String key = s.substring(CLIApplication.OPTION_PREFIX.length());
					expandJoker = requiresJokerExpansion(key);
					autoRepeat = expandJoker || autoRepeatOption(key);
					current = map.get(key);
					if (current == null)
						map.put(key, current = new ArrayList<String>());
				} else {
					if (current == null) {
						current = map.get(null);
						if (current == null)
							map.put(null, current = new ArrayList<String>());
					}
					// Expanded paths are merged into the option's values without duplicates,
					// keeping first-seen order.
					if (expandJoker) {
						LinkedHashSet<String> tmp = new LinkedHashSet<String>(current);
						for (File f : expandJoker(s)) {
							tmp.add(f.getPath());
						}
						current.clear();
						current.addAll(tmp);
					} else {
						current.add(s);
					}
					/* if parameter : add the list to the argument */
					if (!autoRepeat)
						current = null;
				}
			}

			// Options given without a value all map to this one shared empty array.
			String[] EMPTY = new String[0];
			{
				Map<String, String[]> res = new LinkedHashMap<String, String[]>();
				for (Entry<String, List<String>> entry : map.entrySet()) {
					List<String> c = entry.getValue();
					if (c.size() == 0) {
						res.put(entry.getKey(), EMPTY);
					} else {
						res.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
					}
				}
				return res;
			}
		}

	}
}
