/*
 * Runs the daemon on the example configuration until it has appended five inventory lines, then
 * stops it and checks the appended lines. It checks the payload count for each type, the filtered
 * and string-valued fields, and that blacklisted, unlisted and pruned data are absent. It also
 * checks the shipped log line and the last heartbeat. Line counts taken before the run confine
 * every check to what this run appended.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DaemonTest {

	private static final File INVENTORY = new File("/var/log/hmc-next/inventory/inventory.json");
	private static final File HEARTBEAT = new File("/opt/hmc-next/cloud-connector/data/heartbeat.dat");
	private static final File SHIP = new File("/var/log/hmc-next/cloud-connector/ship/cloud-connector.json");

	private static List<String> lines(File f) throws Exception {
		return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : List.of();
	}

	@Test
	void daemonLogsInCollectsInventoryWritesHeartbeatAndEndsInactive() throws Exception {
		StandIns.assumeHmc();
		// The files survive across runs and are only appended to, so these counts mark where this
		// run's lines start.
		int inventoryBefore = lines(INVENTORY).size();
		int heartbeatBefore = lines(HEARTBEAT).size();
		int shipBefore = lines(SHIP).size();
		Process p = ProgramRun.start("-daemon", "-f", ProgramRun.EXAMPLE.getPath());
		try {
			long end = System.currentTimeMillis() + 60000;
			// Waits up to 60 s for five new lines, the total of the 2 + 2 + 1 payloads expected
			// below.
			while (lines(INVENTORY).size() < inventoryBefore + 5 && System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}
			assertEquals("ACTIVE", ProgramRun.state());
		} finally {
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
		}
		assertEquals("INACTIVE", ProgramRun.state());

		List<String> payloads = lines(INVENTORY).subList(inventoryBefore, lines(INVENTORY).size());
		String all = String.join("\n", payloads);
		assertEquals(2, payloads.stream().filter(l -> l.startsWith("{\"ManagedSystem\"")).count(), all);
		assertEquals(2, payloads.stream().filter(l -> l.startsWith("{\"VirtualIOServer\"")).count(), all);
		assertEquals(1, payloads.stream().filter(l -> l.startsWith("{\"LogicalPartition\"")).count(), all);
		assertTrue(all.contains("\"SystemName\":\"SRV-8286-42A-SN1111111\""), all);
		assertTrue(all.contains("\"PartitionID\":\"2\""), all);
		assertTrue(all.contains("\"connectorUuid\":\"7042-CR9*HMC0001\""), all);
		// 2222222 is a blacklisted system and PartitionUUID is pruned, so neither may appear;
		// lpar3 must be absent as well.
		assertFalse(all.contains("2222222") || all.contains("lpar3") || all.contains("PartitionUUID"), all);

		// the connector's own log, one JSON object a line, where Setup ships it
		List<String> logged = lines(SHIP).subList(shipBefore, lines(SHIP).size());
		// Each shipped line must parse as a JSON object, which fails the test on any line that is
		// not one.
		assertTrue(logged.stream().map(JSONObject::new).anyMatch(o -> o.getString("message").equals("Running as daemon..")), String.join("\n", logged));

		List<String> beats = lines(HEARTBEAT);
		assertTrue(beats.size() > heartbeatBefore);
		// Only the last line is checked, since earlier runs also append heartbeats.
		assertTrue(beats.get(beats.size() - 1).startsWith("{\"cc\" : \"7042-CR9*HMC0001\", \"ntpd\":\""), beats.get(beats.size() - 1));
	}
}
