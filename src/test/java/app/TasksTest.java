/*
 * Exercises task handling both end to end and one task at a time. Tasks are written as documents
 * into the database, and then either a daemon run of the program or a TaskExecutor called in this
 * JVM carries them out against the local HMC service. The daemon test waits for each task's status
 * to leave Open, then checks the side effects in the service's command logs, in the database and
 * in local files. The direct tests cover retries on a busy system, unknown task names, an empty
 * catalog and failures. Each test restores what it changed in finally blocks.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import configuration.ManagedSystemBlacklist;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import status.State;

class TasksTest {

	/**
	 * Type-model*serial of the console the tasks are addressed to; tasks naming any other console
	 * are expected to stay untouched.
	 */
	private static final String CONSOLE = "7042-CR9*HMC0001";
	private static final Path CATALOG = Paths.get(IOAdapterRunnable.CATALOG_FILE);
	private static final Path SYSTEMS = Paths.get("/opt/cloud-conn-stubs/hmc/systems.json");
	/**
	 * Directory where the HMC service logs the commands it received, such as chcod.log and
	 * runcmcop.log.
	 */
	private static final Path STATE = Paths.get("/opt/cloud-conn-stubs/hmc/state");
	private static final String MUP = "8286-42A_1111111.mup";

	/**
	 * Builds an Open task addressed to one console, with ID and Name both set to the task kind;
	 * callers add the fields that each kind reads.
	 */
	private static JSONObject task(String name, String console) {
		return new JSONObject().put("ID", name).put("Name", name).put("TaskStatus", "Open")
				.put("ManagementConsoles", new JSONArray().put(new JSONObject().put("mtms", console)));
	}

	/**
	 * Each task document holds a one-element tasks array; this returns that element as it now
	 * stands in the database.
	 */
	private static JSONObject first(String id) throws Exception {
		return StandIns.doc(id).getJSONArray("tasks").getJSONObject(0);
	}

	/** Answers a request to the HMC stand-in, made in a session of its own, logged in as the program does. */
	private static String hmc(String method, String path, String xml) throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest.Builder logon = HttpRequest.newBuilder(URI.create("https://localhost:13443/rest/api/web/Logon"))
				.PUT(BodyPublishers.ofString("<LogonRequest schemaVersion=\"V1_0\"><UserID>hscroot</UserID>"
						+ "<GenerateX-API-SessionFile>true</GenerateX-API-SessionFile></LogonRequest>"));
		// The logon reply names a session file; the regex pulls its path out of the XML, and the
		// file's content becomes the X-API-Session header. The file is read from local disk, so
		// the service must run on this machine.
		String session = Files.readString(Paths.get(client.send(logon.build(), BodyHandlers.ofString()).body()
				.replaceAll("(?s).*<X-API-SessionFile>(.*)</X-API-SessionFile>.*", "$1")));
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("https://localhost:13443" + path)).header("X-API-Session", session)
				.method(method, xml == null ? BodyPublishers.noBody() : BodyPublishers.ofString(xml));
		return client.send(b.build(), BodyHandlers.ofString()).body();
	}

	/** The PCM preference of system 8408-E8E*3333333 as the HMC stand-in holds it. */
	private static String preferenceOf3333333() throws Exception {
		// Splitting on the closing tag leaves each preference at the end of a part, so lastIndexOf
		// finds its opening tag and the closing tag is appended again. Returns null if no part has
		// serial 3333333.
		for (String part : hmc("GET", "/rest/api/pcm/preferences", null).split("</ManagedSystemPcmPreference>")) {
			if (part.contains("<SerialNumber>3333333<")) {
				return part.substring(part.lastIndexOf("<ManagedSystemPcmPreference")) + "</ManagedSystemPcmPreference>";
			}
		}
		return null;
	}

	@Test
	void daemonRunsTasksOfAllFiveKindsAndLeavesOthersAlone() throws Exception {
		StandIns.assumeCloudant();
		StandIns.assumeHmc();
		// Milliseconds since the epoch make the task ids, the pool id and the CoD code unique to
		// this run, so leftovers from earlier runs cannot satisfy the checks.
		String run = Long.toString(System.currentTimeMillis());
		Map<String, JSONObject> tasks = new LinkedHashMap<>();
		tasks.put("cod", task("SetCoDKey", CONSOLE).put("CecMTMS", "8286-42A*1111111").put("CoDCode", "C0D" + run));
		tasks.put("on", task("ThrottlePoolMember", CONSOLE).put("CecMTMS", "8286-42A*1111111").put("ThrottleStatus", "On")
				.put("PoolID", run).put("ProcUnits", "2.0"));
		tasks.put("off", task("ThrottlePoolMember", CONSOLE).put("CecMTMS", "8286-42A*1111111").put("ThrottleStatus", "Off")
				.put("PoolID", run));
		tasks.put("logs", task("CollectCCLogs", CONSOLE));
		tasks.put("mcu", task("MicroCodeUpdate", CONSOLE));
		tasks.put("pcm", task("EnablePerformanceCollection", CONSOLE).put("CecMTMS", "8408-E8E*3333333"));
		// ids that sort first, so that the pass which runs the others has gone over them
		tasks.put("0other", task("SetCoDKey", "7042-CR9*HMC0002").put("CecMTMS", "8286-42A*1111111").put("CoDCode", "0THER"));
		tasks.put("0acked", task("SetCoDKey", CONSOLE).put("hmcAcknowledged", "true").put("CecMTMS", "8286-42A*1111111")
				.put("CoDCode", "ACKED"));
		// a malformed document before the others, which must not hold them up
		tasks.put("0broken", new JSONObject().put("ID", "broken"));

		// Kept so that finally can post it back after the pcm task has changed it.
		String preference = preferenceOf3333333();
		JSONObject catalog = StandIns.doc("catalogfiles");
		// Emptying the MUP list and deleting the local catalog file mean the checks below see only
		// what this run produced.
		StandIns.db("PUT", "catalogfiles", catalog.put("mupfileslist", new JSONArray()).toString());
		Files.deleteIfExists(CATALOG);
		// the logs go into a new document (no revision given), which whoever reads them removes
		JSONObject logs = StandIns.doc("CloudConnectorLogs");
		if (logs.has("_rev")) {
			StandIns.db("DELETE", "CloudConnectorLogs?rev=" + logs.getString("_rev"), null);
		}
		for (Map.Entry<String, JSONObject> t : tasks.entrySet()) {
			// Each task goes into its own document, task-<run>-<key>, as the only entry of its
			// tasks array.
			StandIns.db("PUT", "task-" + run + "-" + t.getKey(), new JSONObject().put("tasks", new JSONArray().put(t.getValue())).toString());
		}
		Process p = ProgramRun.start("-daemon", "-k", ProgramRun.key());
		String enabled;
		try {
			// One 60-second deadline is shared by all six tasks rather than given to each; once it
			// has passed, the loop stops waiting and the asserts report any task still Open.
			long end = System.currentTimeMillis() + 60000;
			for (String k : new String[] {"cod", "on", "off", "logs", "mcu", "pcm"}) {
				while (first("task-" + run + "-" + k).getString("TaskStatus").equals("Open") && System.currentTimeMillis() < end) {
					Thread.sleep(500);
				}
				JSONObject done = first("task-" + run + "-" + k);
				assertEquals("true", done.getString("hmcAcknowledged"), k);
				assertEquals("Success", done.getString("TaskStatus"), done.toString());
				assertTrue(done.has("StatusMessage") && done.has("responseTimeStamp"), done.toString());
			}
			for (String k : new String[] {"0other", "0acked"}) {
				// A revision starting with "1-" means the document was not updated after this
				// test's PUT, so the daemon left the other console's task and the already
				// acknowledged task alone.
				assertTrue(StandIns.doc("task-" + run + "-" + k).getString("_rev").startsWith("1-"), k);
			}
			// Read before finally restores the original preference, so the check at the end sees
			// the value the pcm task set.
			enabled = preferenceOf3333333();
		} finally {
			// Cleanup runs even if a wait or an assert fails: the daemon is stopped, the
			// preference is put back and every task document is deleted by its current revision.
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
			hmc("POST", "/rest/api/pcm/ManagedSystem/a3a3a3a3-0000-4000-8000-000000000003/preferences", preference);
			for (String k : tasks.keySet()) {
				StandIns.db("DELETE", "task-" + run + "-" + k + "?rev=" + StandIns.doc("task-" + run + "-" + k).getString("_rev"), null);
			}
		}
		// chcod must have received the run's code for the system. runcmcop must show a start with
		// units and a stop, with the newline ensuring nothing follows op=stop.
		assertTrue(Files.readString(STATE.resolve("chcod.log")).contains("mtms=8286-42A*1111111 op=e code=C0D" + run));
		String throttled = Files.readString(STATE.resolve("runcmcop.log"));
		assertTrue(throttled.contains("pool=" + run + " op=start units=2.0") && throttled.contains("pool=" + run + " op=stop\n"), throttled);
		// The collected logs arrive as a zip attachment on CloudConnectorLogs, and the archive
		// written locally must contain the shipped log file.
		assertEquals("application/zip", StandIns.doc("CloudConnectorLogs").getJSONObject("_attachments").getJSONObject("cloud-connector-log.zip").getString("content_type"));
		try (ZipFile zip = new ZipFile("/data/cloud-connector-log.zip")) {
			assertTrue(zip.getEntry("var/log/hmc-next/cloud-connector/ship/cloud-connector.json") != null);
		}
		// The local catalog file must match the catalog text in the database, and the produced MUP
		// must be listed and record the serial of the system it surveyed.
		assertEquals(catalog.getString("catalogfiles"), Files.readString(CATALOG));
		assertEquals("[\"" + MUP + "\"]", StandIns.doc("catalogfiles").getJSONArray("mupfileslist").toString());
		assertTrue(StandIns.doc(MUP).getString(MUP).contains("serial_num=1111111"));
		assertTrue(enabled.contains("<AggregationEnabled>true<"), enabled);
	}

	private static TaskStatus execute(JSONObject task) throws Exception {
		// Runs one task in this JVM with a fresh executor and returns its TaskStatus, so tests
		// check the result directly rather than through a task document.
		return new TaskExecutor(null, null, null, null).executeTask(task);
	}

	@Test
	void busySystemIsRetriedThenLeftToRetryAndOtherCodesAreErrors() throws Exception {
		StandIns.assumeHmc();
		// A system the console does not know ends in Error, with a message starting with the code
		// the console returned.
		TaskStatus unknown = execute(task("SetCoDKey", CONSOLE).put("CecMTMS", "1234-56X*0000000").put("CoDCode", "C0D"));
		assertEquals("Error", unknown.getStatus());
		assertTrue(unknown.getErrorMessage().startsWith("HSCL8012"), unknown.getErrorMessage());

		// The original bytes are kept so finally can restore the file exactly, whatever formatting
		// the JSON rewrite changes.
		byte[] systems = Files.readAllBytes(SYSTEMS);
		try {
			JSONObject data = new JSONObject(new String(systems, StandardCharsets.UTF_8));
			for (Object s : data.getJSONArray("systems")) {
				// Putting system 3333333 into the initializing state makes it busy for the CoD
				// task.
				if (((JSONObject) s).getString("serial").equals("3333333")) {
					((JSONObject) s).put("state", "initializing");
				}
			}
			Files.writeString(SYSTEMS, data.toString());
			long start = System.currentTimeMillis();
			TaskStatus busy = execute(task("SetCoDKey", CONSOLE).put("CecMTMS", "8408-E8E*3333333").put("CoDCode", "C0D"));
			// Three tries 10 seconds apart take at least 20 seconds, the two waits between them;
			// after the last busy answer the status is Retry rather than Error.
			assertTrue(System.currentTimeMillis() - start >= 20000, "three tries, 10 s apart");
			assertEquals("Retry", busy.getStatus());
			assertTrue(busy.getErrorMessage().startsWith("HSCL9015"), busy.getErrorMessage());
		} finally {
			Files.write(SYSTEMS, systems);
		}
	}

	@Test
	void unknownTaskNameIsNotSupported() throws Exception {
		TaskStatus status = execute(task("ReformatDisks", CONSOLE));
		assertEquals("Error", status.getStatus());
		assertEquals("Not a supported operation on this HMC", status.getErrorMessage());
	}

	/** The state of a daemon that runs tasks: connected to the database, with the example's blacklist, ACTIVE. */
	private static void activeWithDatabase() throws Exception {
		StandIns.assumeCloudant();
		StandIns.assumeHmc();
		// Base64 of database:account:key:password, the same credentials that StandIns.db uses.
		Application.database.configure(Base64.getEncoder().encodeToString("ccdb:ccaccount:ccapikey:ccapipassword".getBytes(StandardCharsets.UTF_8)));
		// These Application fields are static, so the settings stay in place for later tests in
		// the same JVM.
		ManagedSystemBlacklist blacklist = new ManagedSystemBlacklist();
		blacklist.add("9009-22A*2222222");
		Application.blackListManager.setBlackList(blacklist);
		Application.cloudConnectorStatus.setState(State.ACTIVE);
	}

	@Test
	void emptyCatalogIsWrittenSurveyedAndKeptNamesStayListed() throws Exception {
		activeWithDatabase();
		JSONObject original = StandIns.doc("catalogfiles");
		// A copy of the document with empty catalog text and one existing MUP name, to show that
		// the name is kept alongside the new one.
		JSONObject empty = new JSONObject(original.toString()).put("catalogfiles", "").put("mupfileslist", new JSONArray().put("kept.mup"));
		StandIns.db("PUT", "catalogfiles", empty.toString());
		try {
			assertEquals("Success", execute(task("MicroCodeUpdate", CONSOLE)).getStatus());
			assertEquals(0, Files.size(CATALOG));
			// The new MUP name comes first, followed by the kept name.
			assertEquals("[\"" + MUP + "\",\"kept.mup\"]", StandIns.doc("catalogfiles").getJSONArray("mupfileslist").toString());
			// sha256 of nothing: invscout surveyed the system against the empty catalog
			assertTrue(StandIns.doc(MUP).getString(MUP).contains("catalog_sha256=e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"));
		} finally {
			// Putting the document back needs its current revision, because the task updated it
			// after this test's write.
			original.put("_rev", StandIns.doc("catalogfiles").getString("_rev"));
			StandIns.db("PUT", "catalogfiles", original.toString());
		}
	}

	@Test
	void failedMicrocodeUpdateAndLogCollectionAreErrors() throws Exception {
		activeWithDatabase();
		// A stale local catalog file must not let the task succeed once the catalog document has
		// been deleted.
		Files.writeString(CATALOG, "from an earlier run");
		// optString gives an empty string when the MUP document has no revision, so the comparison
		// also holds if it was never uploaded.
		String mupRevision = StandIns.doc(MUP).optString("_rev");
		JSONObject catalog = StandIns.doc("catalogfiles");
		StandIns.db("DELETE", "catalogfiles?rev=" + catalog.getString("_rev"), null);
		// the log script cannot replace a folder with the archive
		Path zip = Paths.get(TaskExecutor.CC_LOG_FILE);
		Files.deleteIfExists(zip);
		Files.createDirectory(zip);
		try {
			assertEquals("Error", execute(task("MicroCodeUpdate", CONSOLE)).getStatus());
			assertEquals(mupRevision, StandIns.doc(MUP).optString("_rev"), "nothing is uploaded without the catalog document");
			assertEquals("Error", execute(task("CollectCCLogs", CONSOLE)).getStatus());
		} finally {
			Files.delete(zip);
			// The revision is dropped so that the PUT creates the deleted document again instead
			// of naming an old revision.
			catalog.remove("_rev");
			StandIns.db("PUT", "catalogfiles", catalog.toString());
		}
	}
}
