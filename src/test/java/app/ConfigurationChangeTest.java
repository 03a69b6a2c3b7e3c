/*
 * Covers the reaction to configuration changes. One test changes the blacklist in the stored
 * configuration while a daemon runs and then reads the daemon's log. Another stops the HMC so that
 * the daemon reports it unreachable. A third calls BlacklistManager.updateCache directly. The
 * daemon tests restore what they changed in finally blocks, so later tests find the services and
 * the database document as before.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import configuration.BlacklistManager;
import configuration.ManagedSystemBlacklist;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConfigurationChangeTest {

	/**
	 * Polls every 500 ms and returns quietly on timeout; the caller's assertion afterwards reports
	 * a state that never arrived.
	 */
	private static void waitFor(String state, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!state.equals(ProgramRun.state()) && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
	}

	@Test
	void newRevisionWithAnotherBlacklistIsPickedUp() throws Exception {
		StandIns.assumeCloudant();
		StandIns.assumeHmc();
		JSONObject original = StandIns.doc("cloudConnectorConfiguration");
		Process p = ProgramRun.start("-daemon", "-k", ProgramRun.key());
		try {
			waitFor("ACTIVE", 60);
			assertEquals("ACTIVE", ProgramRun.state());
			// Copies through the JSON text so that changing the copy leaves original intact for
			// the restore below.
			JSONObject changed = new JSONObject(original.toString());
			changed.put("cecBlackList", new JSONArray().put("8408-E8E*3333333"));
			StandIns.db("PUT", "cloudConnectorConfiguration", changed.toString());

			// Waits up to 100 s for the daemon to log that it is about to shut down and restart,
			// after which the checked messages are all in the output.
			long end = System.currentTimeMillis() + 100000;
			while (!ProgramRun.output().contains("Waiting for shutdown to trigger") && System.currentTimeMillis() < end) {
				Thread.sleep(1000);
			}
			String out = ProgramRun.output();
			assertTrue(out.contains("Configuration file has changed"), out);
			assertTrue(out.contains("The blacklists don't match"), out);
			assertTrue(out.contains("ETag is being cleared"), out);
			assertTrue(out.contains("Restarting daemon to update filebeat yml"), out);
			// After restarting to pick up the new blacklist, the daemon is still reported ACTIVE.
			assertEquals("ACTIVE", ProgramRun.state());
		} finally {
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
			JSONObject now = StandIns.doc("cloudConnectorConfiguration");
			// The PUT above made a new revision, and Cloudant refuses an update that does not
			// carry the latest _rev, so the restore takes the current one.
			original.put("_rev", now.getString("_rev"));
			StandIns.db("PUT", "cloudConnectorConfiguration", original.toString());
		}
		// Once the process is destroyed, the state becomes INACTIVE.
		assertEquals("INACTIVE", ProgramRun.state());
	}

	@Test
	void unreachableHmcStateOutlivesShutdown() throws Exception {
		StandIns.assumeHmc();
		// Stops the HMC so that the daemon cannot reach its API; the finally block starts it again
		// for the other tests.
		new ProcessBuilder("bash", "stubs/stop", "hmc").inheritIO().start().waitFor();
		try {
			Process p = ProgramRun.start("-daemon", "-f", ProgramRun.EXAMPLE.getPath());
			waitFor("UNREACHABLE_HMC_API", 60);
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
			// The state is still UNREACHABLE_HMC_API after shutdown, so stopping does not
			// overwrite an error state with INACTIVE.
			assertEquals("UNREACHABLE_HMC_API", ProgramRun.state());
		} finally {
			new ProcessBuilder("bash", "stubs/start", "hmc").inheritIO().start().waitFor();
		}
	}

	@Test
	void onlyAnotherBlacklistAsksForACacheUpdate() {
		ManagedSystemBlacklist current = new ManagedSystemBlacklist();
		current.add("9009-22A*2222222");
		BlacklistManager manager = new BlacklistManager(current);
		ManagedSystemBlacklist same = new ManagedSystemBlacklist();
		same.add("9009-22A*2222222");
		ManagedSystemBlacklist more = new ManagedSystemBlacklist();
		more.add("9009-22A*2222222");
		more.add("8408-E8E*3333333");
		// updateCache returns true only when the new blacklist differs: the same single entry
		// gives false, one more entry gives true.
		assertEquals(false, manager.updateCache(same));
		assertEquals(true, manager.updateCache(more));
		// A null entry counts as blacklisted.
		assertEquals(true, manager.isEntryInBlacklist((String) null));
	}
}
