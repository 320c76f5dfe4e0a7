package com.calveria.ecl.pluglet.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test helper: starts the assembled runtime through the README's launcher and makes pluglets to run in it.
 */
public class Pluglets {

	/** The project's root folder. */
	public static final File ROOT = new File(System.getProperty("user.dir")).getParentFile();

	/** What a run of the launcher printed, and its exit code. */
	public static class Run {
		public int exitCode;
		public String output;

		@Override
		public String toString() {
			return "exit " + exitCode + ":\n" + output;
		}
	}

	/**
	 * Runs <code>pluglets.sh mode -data workspace args</code>.
	 */
	public static Run run(String mode, File workspace, String... args) throws Exception {
		// This builds the same command line as Ide, but waits for the whole run instead of talking
		// to a server.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(ROOT, "pluglets.sh").getPath(), mode,
				"-data", workspace.getPath()));
		command.addAll(Arrays.asList(args));
		// Each run gets a fresh temp log, which is left in place.
		File log = File.createTempFile("pluglets", ".log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		Run run = new Run();
		// The run gets at most four minutes before the process is killed.
		if (!process.waitFor(4, TimeUnit.MINUTES)) {
			process.destroyForcibly();
		}
		run.exitCode = process.exitValue();
		run.output = read(log);
		return run;
	}

	/**
	 * The IDE (or another mode, e.g. a cli batch script that waits) started by the launcher, driven through its
	 * PlugletServer.
	 */
	public static class Ide {
		private final Process process;
		private final File portFile, log;

		/**
		 * Starts <code>pluglets.sh ide -data workspace</code> and waits for PlugletServer's port (published when the
		 * scripting plug-in starts, before the workbench window opens).
		 */
		public Ide(File workspace) throws Exception {
			this(workspace, "ide");
		}

		/**
		 * Starts <code>pluglets.sh mode -data workspace args</code> (e.g. <code>cli</code> with a batch script that
		 * waits) and waits for PlugletServer's port.
		 */
		public Ide(File workspace, String mode, String... args) throws Exception {
			// For workspace .../ws the port file is .../ws.port. Deleting it first keeps a
			// previous run's port from being read as this one's.
			portFile = new File(workspace.getParentFile(), workspace.getName() + ".port");
			portFile.delete();
			List<String> command = new ArrayList<String>(Arrays.asList(new File(ROOT, "pluglets.sh").getPath(), mode,
					"-data", workspace.getPath()));
			command.addAll(Arrays.asList(args));
			log = new File(workspace.getParentFile(), workspace.getName() + ".log");
			ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
			// The launcher gets the port file's path through this environment variable.
			builder.environment().put("AB_PORT_FILE", portFile.getPath());
			process = builder.start();
			// Polls up to 240 × 0.5 s = 2 minutes until the file has content. On timeout the
			// constructor still returns, and send then reports the missing port together with the
			// log.
			for (int i = 0; i < 240 && portFile.length() == 0; i++) {
				Thread.sleep(500);
			}
		}

		/**
		 * Runs a script in the IDE as a PlugletServer client: name, arguments, end-of-arguments tag.
		 * @return what the script printed
		 */
		public String send(String script, String... args) throws Exception {
			if (!portFile.exists()) {
				throw new IOException("no PlugletServer port in " + portFile + "; the log:\n" + read(log));
			}
			int port = Integer.parseInt(read(portFile).trim());
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
				// Each read may block for two minutes before a SocketTimeoutException.
				socket.setSoTimeout(120000);
				StringBuilder request = new StringBuilder(script);
				for (String arg : args) {
					// Each argument is wrapped in double quotes, so a path with spaces stays one
					// argument.
					request.append(' ').append('"').append(arg).append('"');
				}
				// The end tag on its own line ends the arguments. cp850 is used both ways, so
				// characters outside it do not survive the round trip.
				request.append("\nAB-Server-End-Of-Args.\n");
				socket.getOutputStream().write(request.toString().getBytes("cp850"));
				socket.getOutputStream().flush();
				java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reads until the server closes the connection; everything the script printed is
				// the reply.
				for (int n; (n = socket.getInputStream().read(buffer)) > 0;) {
					reply.write(buffer, 0, n);
				}
				return reply.toString("cp850");
			}
		}

		/**
		 * Closes the workbench with cli.Workbench and waits for the launcher's exit code.
		 */
		public int close() throws Exception {
			send("com.calveria.ecl.pluglet.scripting.cli.Workbench", "-close");
			return waitFor();
		}

		/**
		 * Waits for the launcher's exit code.
		 */
		public int waitFor() throws Exception {
			// The workbench gets two minutes to exit before it is killed. The second waitFor
			// returns the exit code either way.
			if (!process.waitFor(2, TimeUnit.MINUTES)) {
				process.destroyForcibly();
			}
			return process.waitFor();
		}
	}

	/**
	 * Makes a pluglet folder: a manifest with <code>Automatic-Registering-Services: true</code> and the given
	 * sources compiled into <code>output</code> against the runtime's bundles.
	 * @param sources pairs of class name and source text
	 */
	public static File pluglet(File dir, String name, String output, String... sources) throws IOException {
		File src = new File(dir, "src");
		File bin = new File(dir, output);
		bin.mkdirs();
		// Class files are built for Java 8 against every entry in target/eclipse/plugins. This
		// needs a JDK, since getSystemJavaCompiler returns null on a plain JRE.
		List<String> args = new ArrayList<String>(Arrays.asList("-source", "8", "-target", "8", "-nowarn", "-d",
				bin.getPath(), "-cp", classpath()));
		// sources alternates class name and text, e.g. "uitest.SampleA" and its text go to
		// src/uitest/SampleA.java. An odd count fails on the missing text.
		for (int i = 0; i < sources.length; i += 2) {
			File file = new File(src, sources[i].replace('.', '/') + ".java");
			write(file, sources[i + 1]);
			args.add(file.getPath());
		}
		// The manifest is rewritten on every call. Callers that need more headers edit it
		// afterwards.
		write(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: " + name + ";singleton:=true\nBundle-Version: 1.0.0\n"
				+ "Bundle-ClassPath: " + output + "\n"
				+ "Require-Bundle: org.eclipse.core.runtime,org.eclipse.core.resources,com.calveria.ecl.pluglet.scripting\n"
				+ "Automatic-Registering-Services: true\n");
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac.run(null, null, null, args.toArray(new String[args.size()])) != 0) {
			throw new IOException("pluglet sources do not compile");
		}
		return dir;
	}

	/**
	 * Sets an instance-scope preference of a plug-in in a workspace not yet started.
	 */
	public static void preference(File workspace, String plugin, String key, String value) throws IOException {
		// This replaces the whole file, so there is one key per plug-in and workspace. '\' and ':'
		// are escaped as in a properties file, e.g. C:\x is stored as C\:\\x.
		write(new File(workspace, ".metadata/.plugins/org.eclipse.core.runtime/.settings/" + plugin + ".prefs"),
				"eclipse.preferences.version=1\n" + key + "=" + value.replace("\\", "\\\\").replace(":", "\\:") + "\n");
	}

	private static String classpath() {
		StringBuilder cp = new StringBuilder();
		// listFiles is null if the folder is missing, so the assembled runtime must exist first.
		for (File jar : new File(ROOT, "target/eclipse/plugins").listFiles()) {
			cp.append(jar.getPath()).append(File.pathSeparator);
		}
		return cp.toString();
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
