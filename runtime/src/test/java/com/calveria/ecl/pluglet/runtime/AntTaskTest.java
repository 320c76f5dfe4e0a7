package com.calveria.ecl.pluglet.runtime;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * BatchTask (001) in Ant run by org.eclipse.ant.core.antRunner: both task names run the test pluglet's batch script
 * with the nested arguments; a missing attribute fails the build with the task's message.
 */
public class AntTaskTest {

	@Test
	public void batchTask() throws Exception {
		File dir = new File(Pluglets.ROOT, "runtime/target/anttask"), build = new File(dir, "build.xml");
		CommandLineTest.pluglet(new File(dir, "locs"));
		Pluglets.write(build, "<project default=\"ok\">\n"
				+ "<target name=\"ok\"><pluglet pluglet=\"t6.pluglet\" script=\"t6.Echo\"><arg name=\"name\" value=\"ant\"/><arg name=\"flag\"/></pluglet></target>\n"
				+ "<target name=\"ok2\"><calveria.pluglet pluglet=\"t6.pluglet\" script=\"t6.Echo\"><arg name=\"name\" value=\"ant2\"/></calveria.pluglet></target>\n"
				+ "<target name=\"bad\"><pluglet script=\"t6.Echo\"/></target>\n</project>\n");
		// All three targets run in one build, with "bad" last, so both pluglet tasks have printed
		// before it fails the build and makes the exit code non-zero.
		Pluglets.Run run = Pluglets.run("ant", CommandLineTest.workspace(dir, "ws"), "-buildfile", build.getPath(), "ok", "ok2", "bad");
		assertNotEquals(run.toString(), 0, run.exitCode);
		assertTrue(run.output, run.output.contains("[pluglet] ECHO [-name, ant, -flag] name=ant\n"));
		assertTrue(run.output, run.output.contains("[calveria.pluglet] ECHO [-name, ant2] name=ant2\n"));
		assertTrue(run.output, run.output.contains("BUILD FAILED\n" + build + ":4: The attribute \"pluglet\" must be set."));
	}
}
