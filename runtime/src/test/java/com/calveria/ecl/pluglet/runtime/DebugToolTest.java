/*
 * Tests the remote debug tool with real processes: one test compiles a looping program against the
 * tool's jar, runs it under a JDWP agent and attaches the tool through pluglets.sh; the other runs
 * a cli batch script that calls DebugTool.halt() and checks that it stays suspended until the
 * tool's processes end. Both tests detect the debugger's connection by polling /proc/net/tcp, so
 * they need Linux.
 */
package com.calveria.ecl.pluglet.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The remote debug tool (com.calveria.ecl.pluglet.debug.tool): its application attached to a JVM, and DebugTool.halt() in the runtime.
 */
public class DebugToolTest {

	private static final String TOOL = "target/eclipse/plugins/com.calveria.ecl.pluglet.debug.tool-1.0.0.jar";

	/**
	 * <code>pluglets.sh debug -hostname -port</code> attaches to a JVM with a JDWP agent: the connection is made, and
	 * the NullPointerException and HaltException breakpoints suspend the threads that throw them (caught), not the
	 * others.
	 */
	@Test
	public void applicationAttachesWithExceptionBreakpoints() throws Exception {
		File dir = Files.createTempDirectory("debugtool").toFile();
		File src = new File(dir, "Loop.java");
		Pluglets.write(src, "public class Loop extends Thread {\n"
				+ "	static volatile int npe, halt;\n"
				+ "	Loop(String name) { super(name); start(); }\n"
				+ "	public void run() {\n"
				+ "		for (;;) try {\n"
				+ "			sleep(50);\n"
				+ "			if (getName().equals(\"npe\")) { String s = null; s.length(); }\n"
				+ "			throw new com.calveria.ecl.pluglet.debug.tool.util.HaltException();\n"
				+ "		} catch (NullPointerException e) { npe++; } catch (RuntimeException e) { halt++; } catch (InterruptedException e) { }\n"
				+ "	}\n"
				+ "	public static void main(String[] a) throws Exception {\n"
				+ "		new Loop(\"npe\"); new Loop(\"halt\");\n"
				+ "		for (int i = 0;; i++) { System.out.println(i + \" \" + npe + \" \" + halt); sleep(200); }\n"
				+ "	}\n"
				+ "}\n");
		// The tool jar supplies HaltException to Loop at compile time and at run time.
		String cp = dir + File.pathSeparator + new File(Pluglets.ROOT, TOOL);
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "-cp", cp,
				src.getPath()));
		int port = freePort();
		File out = new File(dir, "loop.out");
		// suspend=n lets Loop run at once, so its counters are already growing before the tool
		// attaches.
		Process target = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:"
				+ port, "-cp", cp, "Loop").redirectErrorStream(true).redirectOutput(out).start();
		Process tool = new ProcessBuilder(new File(Pluglets.ROOT, "pluglets.sh").getPath(), "debug", "-data",
				new File(dir, "ws").getPath(), "-hostname", "127.0.0.1", "-port", "" + port).redirectErrorStream(true)
				.redirectOutput(new File(dir, "tool.log")).start();
		try {
			assertTrue(Pluglets.read(new File(dir, "tool.log")), established(port));
			// Leaves the tool time to set its breakpoints, then samples the counters two seconds
			// apart.
			Thread.sleep(3000);
			String[] before = last(out);
			Thread.sleep(2000);
			String[] after = last(out);
			// The main counter must move while both thread counts stay frozen at their
			// breakpoints; non-zero counts show that those threads ran before they were stopped.
			assertNotEquals("the other threads run", before[0], after[0]);
			assertEquals("NullPointerException breakpoint", before[1], after[1]);
			assertEquals("HaltException breakpoint", before[2], after[2]);
			assertNotEquals("0", after[1]);
			assertNotEquals("0", after[2]);
		} finally {
			kill(tool);
			target.destroyForcibly();
		}
	}

	/**
	 * DebugTool.halt() in a script of the runtime, started with a JDWP agent: of the process's listening ports (the
	 * agent's and PlugletServer's, here taken for the HTTP server's port), the tool is started against the agent's
	 * and the script stays suspended on HaltException until the tool goes.
	 */
	@Test
	public void haltStartsTheToolOnTheJdwpPort() throws Exception {
		File dir = Files.createTempDirectory("debugtool").toFile();
		File ws = new File(dir, "ws");
		Pluglets.pluglet(new File(dir, "locations/halt"), "halt", "bin", "halt.Halt", "package halt;\n"
				+ "public class Halt extends com.calveria.ecl.pluglet.scripting.CLIApplication.AbstractBatchScript {\n"
				+ "	public void usage() { }\n"
				+ "	public void main(String[] args) throws Exception {\n"
				+ "		String port = new String(java.nio.file.Files.readAllBytes(new java.io.File(System.getenv(\"AB_PORT_FILE\")).toPath())).trim();\n"
				+ "		org.eclipse.core.runtime.preferences.InstanceScope.INSTANCE.getNode(\"com.geensoft.commons.eclipse.equinox.http.server\").put(\"http.port\", port);\n"
				+ "		System.out.println(\"halting \" + port);\n"
				+ "		org.eclipse.core.runtime.Platform.getBundle(\"com.calveria.ecl.pluglet.debug.tool\")\n"
				+ "				.loadClass(\"com.calveria.ecl.pluglet.debug.tool.util.DebugTool\").getMethod(\"halt\").invoke(null);\n"
				+ "		System.out.println(\"resumed \" + new String(java.nio.file.Files.readAllBytes(new java.io.File(System.getenv(\"AB_PORT_FILE\")).toPath())).trim());\n"
				+ "	}\n"
				+ "}\n");
		Pluglets.preference(ws, "com.calveria.ecl.pluglet.plugin.dynamic", "BundleLocations",
				new File(dir, "locations").getPath());
		int port = freePort();
		File log = new File(dir, "cli.log");
		ProcessBuilder builder = new ProcessBuilder(new File(Pluglets.ROOT, "pluglets.sh").getPath(), "cli", "-data",
				ws.getPath(), "-pluglet", "halt", "-script", "halt.Halt");
		builder.environment().put("AB_PORT_FILE", new File(dir, "port").getPath());
		// The runtime JVM then listens on this agent port and on PlugletServer's port, which the
		// script records as the HTTP server's port; halt must pick the agent's port.
		builder.environment().put("PLUGLETS_VMARGS",
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + port);
		Process cli = builder.redirectErrorStream(true).redirectOutput(log).start();
		try {
			assertTrue(Pluglets.read(log), established(port));
			Thread.sleep(5000);
			String output = Pluglets.read(log);
			// Five seconds on, "halting" without "resumed" shows that halt is still blocking.
			assertTrue(output, output.contains("halting") && !output.contains("resumed"));
			String server = Pluglets.read(new File(dir, "port")).trim(); // the tool's runtime leaves the port file alone
			assertTrue(output, output.contains("halting " + server + "\n"));
			// Ending cli's descendants ends the tool that halt started; the script must then
			// resume and print the same port, and cli must exit with 0.
			cli.descendants().forEach(ProcessHandle::destroy);
			assertTrue(cli.waitFor(2, TimeUnit.MINUTES));
			assertEquals(0, cli.exitValue());
			assertTrue(Pluglets.read(log), Pluglets.read(log).contains("resumed " + server + "\n"));
		} finally {
			kill(cli);
		}
	}

	/**
	 * Descendants are destroyed first so that children of pluglets.sh are not left running; the
	 * result of the one-minute wait is ignored.
	 */
	private static void kill(Process process) throws Exception {
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		process.waitFor(1, TimeUnit.MINUTES);
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; closing the socket frees it for the JDWP
		// agent.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Waits (up to two minutes) for an established connection to a local port, as /proc/net/tcp shows it.
	 */
	private static boolean established(int port) throws Exception {
		// /proc/net/tcp shows ports as four upper-case hex digits, so 8000 becomes ":1F40 "; the
		// trailing space, also appended to the address field, makes the match cover the whole
		// port.
		String local = String.format(":%04X ", port);
		// 240 polls half a second apart give the two minutes.
		for (int i = 0; i < 240; i++) {
			for (String line : Files.readAllLines(new File("/proc/net/tcp").toPath())) {
				String[] fields = line.trim().split("\\s+");
				// fields[1] is the local address, so only the agent's side of the connection
				// matches; state 01 is ESTABLISHED, which leaves out the listening socket.
				if ((fields[1] + " ").endsWith(local) && fields[3].equals("01")) {
					return true;
				}
			}
			Thread.sleep(500);
		}
		return false;
	}

	private static String[] last(File out) throws Exception {
		List<String> lines = Files.readAllLines(out.toPath());
		assertFalse(lines.isEmpty());
		// Takes the line before the last, since the last may be half written, and splits it into
		// the loop, NPE and halt counts.
		return lines.get(lines.size() - 2).split(" ");
	}
}
