/*
 * Checks that performance data reaches the JSON-lines performance log by two routes: fetched from
 * the HMC service by HMCRESTClient, and read from saved files that a daemon run of the program
 * converts and then deletes. Both tests record the log's line count first and look only at lines
 * added after it, counting lines that contain given substrings. Systems that are blacklisted or
 * have aggregation turned off must contribute no sample lines, and shared storage pool lines are
 * exempt from that check.
 */
package metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Application;
import app.ProgramRun;
import app.StandIns;

import client.HMCRESTClient;

import configuration.ManagedSystemBlacklist;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import model.HMC;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PerformanceTest {

	/**
	 * Log that holds one JSON object per line, as the line-based checks below assume.
	 */
	private static final File PERFORMANCE = new File("/var/log/hmc-next/performance/performance.json");
	private static final Path PROPERTIES = Paths.get("/opt/hsc/data/hmc.properties");
	/**
	 * Directory of saved utilization files, processed by the program when AUTO_SAVE_PCM_FILES is
	 * set.
	 */
	private static final Path SAVED = Paths.get("/data/pcm/utilization/cloud_connector");

	/**
	 * Returns the lines from index from to the end; a missing log, or a from past the end, gives
	 * an empty list through the min.
	 */
	private static List<String> newLines(int from) throws Exception {
		List<String> all = PERFORMANCE.exists() ? Files.readAllLines(PERFORMANCE.toPath(), StandardCharsets.UTF_8) : List.of();
		return all.subList(Math.min(from, all.size()), all.size());
	}

	/**
	 * Counts lines that contain every given part; with no parts allMatch is true, so every line
	 * counts.
	 */
	private static long count(List<String> lines, String... parts) {
		return lines.stream().filter(l -> Stream.of(parts).allMatch(l::contains)).count();
	}

	@Test
	void metricsOfEnabledSystemsAndPoolsGoToThePerformanceLog() throws Exception {
		StandIns.assumeHmc();
		ManagedSystemBlacklist blacklist = new ManagedSystemBlacklist();
		blacklist.add("9009-22A*2222222");
		Application.blackListManager.setBlackList(blacklist);
		HMCRESTClient client = new HMCRESTClient(new HMC());
		assertTrue(client.login());
		int start = newLines(0).size();

		client.getPerformanceMetrics("7042-CR9*HMC0001", PERFORMANCE.getPath());
		List<String> first = newLines(start);
		assertEquals(1, count(first, "managedSystemPreferences"), String.join("\n", first));
		assertEquals(1, count(first, "sspPreferences"));
		// The first call writes only the two preference lines, because no samples exist yet.
		assertEquals(2, first.size(), "the first window is empty");

		// Waiting just over 30 seconds lets samples accumulate before the second call.
		Thread.sleep(31000);
		client.getPerformanceMetrics("7042-CR9*HMC0001", PERFORMANCE.getPath());
		List<String> second = newLines(start + first.size());
		String all = String.join("\n", second);
		// "Preferences" matches both managedSystemPreferences and sspPreferences lines.
		assertEquals(0, count(second, "Preferences"), "unchanged preferences are not saved again");
		for (String type : List.of("\"ManagedSystem\"", "\"VirtualIOServer\"", "\"LogicalPartition\"", "\"ManagedSystemEnergy\"")) {
			assertTrue(count(second, "\"sampleType\":" + type, "8286-42A*1111111") > 0, type + " in " + all);
		}
		assertTrue(count(second, "\"sampleType\":\"SharedStoragePool\"", "ssp1") > 0, all);
		// The first call's preference line lists each system's mtms and aggregationEnabled; any
		// system that is blacklisted or not aggregating must have no non-pool lines in the second
		// batch.
		JSONArray prefs = new JSONObject(first.stream().filter(l -> l.contains("managedSystemPreferences")).findFirst().get())
				.getJSONArray("managedSystemPreferences");
		for (int i = 0; i < prefs.length(); i++) {
			String mtms = prefs.getJSONObject(i).getString("mtms");
			if (mtms.equals("9009-22A*2222222") || !prefs.getJSONObject(i).getBoolean("aggregationEnabled")) {
				assertEquals(0, second.stream().filter(l -> !l.contains("\"SharedStoragePool\"") && l.contains(mtms)).count(), all);
			}
		}
	}

	@Test
	void savedFilesBecomeLinesAndAreDeleted() throws Exception {
		StandIns.assumeHmc();
		Path source = Paths.get("stubs/hmc/data/pcm/saved");
		// Creating the ssp subdirectory lets the copies keep the layout of the source tree.
		Files.createDirectories(SAVED.resolve("ssp"));
		List<Path> files;
		try (Stream<Path> s = Files.walk(source)) {
			files = s.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path f : files) {
			Files.copy(f, SAVED.resolve(source.relativize(f)), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.createDirectories(PROPERTIES.getParent());
		// Turns saved-file processing on for the daemon; the file is deleted again in finally.
		Files.write(PROPERTIES, "AUTO_SAVE_PCM_FILES=true\n".getBytes(StandardCharsets.UTF_8));
		int start = newLines(0).size();
		Process p = ProgramRun.start("-daemon", "-f", ProgramRun.EXAMPLE.getPath());
		try {
			long end = System.currentTimeMillis() + 60000;
			// Polls every half second for at most 60 seconds until no regular file remains, then
			// waits one more second for the last lines to be written.
			while (hasFiles() && System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}
			Thread.sleep(1000);
		} finally {
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
			Files.delete(PROPERTIES);
		}
		assertFalse(hasFiles(), "every saved file is deleted");
		List<String> lines = newLines(start);
		String all = String.join("\n", lines);
		for (String type : List.of("\"ManagedSystem\"", "\"VirtualIOServer\"", "\"LogicalPartition\"", "\"ManagedSystemEnergy\"", "\"SharedStoragePool\"")) {
			assertTrue(count(lines, "\"sampleType\":" + type) > 0, type + " in " + all);
		}
		// Preference lines and pool lines may mention 2222222, so they are excluded from this
		// check.
		assertEquals(0, lines.stream().filter(l -> !l.contains("Preferences") && !l.contains("\"SharedStoragePool\"")
				&& l.contains("2222222")).count(), "the blacklisted system's file gives no line");
	}

	/**
	 * Walks SAVED recursively; directories left empty do not count as files.
	 */
	private static boolean hasFiles() throws Exception {
		try (Stream<Path> s = Files.walk(SAVED)) {
			return s.anyMatch(Files::isRegularFile);
		}
	}
}
