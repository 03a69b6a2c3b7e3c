/*
 * Runs the program through ProgramRun with three argument sets and checks, for each, the exit
 * code, the printed output where it matters, and the state ProgramRun.state reports once the run
 * is over.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApplicationTest {

	@Test
	void fewerThanThreeArgumentsPrintBothUsageLines() throws Exception {
		// Only two arguments are given, so the program prints both the daemon and the setup usage
		// lines, still exits with 0, and leaves the state at INIT.
		ProgramRun run = ProgramRun.run(60, "-daemon", "-f");
		assertEquals(0, run.exitCode);
		assertTrue(run.output.contains("Usage daemon: java -jar cloud-conn.jar"), run.output);
		assertTrue(run.output.contains("Usage setup: java -jar cloud-conn.jar"), run.output);
		assertEquals("INIT", ProgramRun.state());
	}

	@Test
	void missingConfigurationFileEndsInInvalidConfig() throws Exception {
		// The path does not exist, yet the exit code stays 0; the failure shows only as the
		// INVALID_CONFIG state.
		ProgramRun run = ProgramRun.run(60, "-setup", "-f", "/no/such/file");
		assertEquals(0, run.exitCode);
		assertEquals("INVALID_CONFIG", ProgramRun.state());
	}

	@Test
	void otherModeOnlyReadsTheConfigurationFile() throws Exception {
		// -fetch is neither -daemon nor -setup, so the run only reads the example file, logs its
		// exit line and leaves the state at INIT.
		ProgramRun run = ProgramRun.run(60, "-fetch", "-f", ProgramRun.EXAMPLE.getPath());
		assertEquals(0, run.exitCode);
		assertTrue(run.output.contains("Main exiting."), run.output);
		assertEquals("INIT", ProgramRun.state());
	}
}
