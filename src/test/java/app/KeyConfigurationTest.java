/*
 * Drives -fetch and -setup with access keys, where a key is the base64 of colon-separated parts.
 * It checks that a good key writes the database configuration to disk and that each bad key ends
 * in its own state. It checks that setup writes certificates, file permissions and filebeat.yml,
 * and that a missing certificate document fails setup. Tests that change the database restore it
 * in finally. The last test checks that connections in one process share one log handler for the
 * Cloudant library.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import database.Cloudant;
import database.CloudantCredential;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeyConfigurationTest {

	private static final File CONFIG = new File("/opt/hmc-next/cloud-connector/cloud-connector.config");
	private static final String CC = "/opt/hmc-next/cloud-connector/filebeat/config/";
	private static final String PERFORMANCE = "/var/log/hmc-next/performance/performance.json";

	/**
	 * Every test here needs the Cloudant database.
	 */
	@BeforeEach
	void standIns() {
		StandIns.assumeCloudant();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	/**
	 * Builds a -k key from plain text, such as "secret:localhost", by base64-encoding its UTF-8
	 * bytes.
	 */
	private static String key(String secretAndHost) {
		return Base64.getEncoder().encodeToString(secretAndHost.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void keyFetchesTheDatabaseConfiguration() throws Exception {
		// Deleted first so that the file read below must have been written by this fetch.
		CONFIG.delete();
		ProgramRun.run(60, "-fetch", "-k", ProgramRun.key());
		assertEquals("INIT", ProgramRun.state());
		JSONObject config = new JSONObject(read(CONFIG.getPath()));
		assertEquals("cloudConnectorConfiguration", config.getString("_id"));
		// The written file carries the same _rev as the database document, so it is the current
		// revision.
		assertEquals(StandIns.doc("cloudConnectorConfiguration").getString("_rev"), config.getString("_rev"));
	}

	@Test
	void badKeysEndInTheirStates() throws Exception {
		// The wrong secret gives INVALID_KEY.
		ProgramRun.run(60, "-fetch", "-k", key("not-the-secret:localhost"));
		assertEquals("INVALID_KEY", ProgramRun.state());
		// .invalid is a reserved top-level domain that never resolves, so the portal cannot be
		// reached.
		ProgramRun.run(60, "-fetch", "-k", key("secret:no-such-host.invalid"));
		assertEquals("UNREACHABLE_PORTAL", ProgramRun.state());
		// This host makes the run end in UNREACHABLE_HTTP_PROXY instead of UNREACHABLE_PORTAL.
		ProgramRun.run(60, "-fetch", "-k", key("secret:127.0.0.2"));
		assertEquals("UNREACHABLE_HTTP_PROXY", ProgramRun.state());
		// A key without a colon-separated host part is rejected as INVALID_KEY, just as a wrong
		// secret is.
		ProgramRun.run(60, "-fetch", "-k", key("no-host-part"));
		assertEquals("INVALID_KEY", ProgramRun.state());
	}

	@Test
	void setupWritesCertificatesAppFilesAndFilebeatConfiguration() throws Exception {
		// Deleted so the run creates the file anew; the permission check then sees the change
		// setup made.
		new File(PERFORMANCE).delete();
		ProgramRun run = ProgramRun.run(60, "-setup", "-k", ProgramRun.key());
		assertEquals("INIT", ProgramRun.state(), run.output);
		assertEquals(read("/opt/cloud-conn-stubs/logstash.crt"), read(CC + "ssl/hmcnext.logstash.crt"));
		assertEquals(read("/opt/cloud-conn-stubs/logstash.key"), read(CC + "ssl/hmcnext.logstash.key"));
		// logging creates the file anew (rw-r--r--); Setup's folder step makes it the owner's alone
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(PERFORMANCE))));

		String yml = read(CC + "filebeat.yml");
		assertTrue(yml.contains("- /var/log/hmc-next/inventory/inventory.json*"), yml);
		assertTrue(yml.contains("document_type: heartbeat_cc"), yml);
		assertTrue(yml.contains("- logstash.example.com:5044"), yml);
		assertTrue(yml.contains("ssl.key: " + CC + "ssl/hmcnext.logstash.key"), yml);
		// The blacklisted system 9009-22A*2222222 appears with its '*' replaced by '_'.
		assertTrue(yml.contains("exclude_lines:\n  - 9009-22A_2222222"), yml);
		assertTrue(!yml.contains("proxy_url"), yml);
	}

	@Test
	void missingCertificateDocumentEndsSetupAsABadKey() throws Exception {
		// Reads the document with its attachments inline, so it can be put back after the delete.
		JSONObject certs = new JSONObject(StandIns.db("GET", "filebeatCertificates?attachments=true", null));
		StandIns.db("DELETE", "filebeatCertificates?rev=" + certs.getString("_rev"), null);
		try {
			ProgramRun.run(60, "-setup", "-k", ProgramRun.key());
			assertEquals("INVALID_KEY", ProgramRun.state());
		} finally {
			// The delete ended the old revision, so the restored copy is sent without _rev; digest
			// and revpos are attachment fields the database sets itself.
			certs.remove("_rev");
			for (String name : certs.getJSONObject("_attachments").keySet()) {
				JSONObject a = certs.getJSONObject("_attachments").getJSONObject(name);
				a.remove("digest");
				a.remove("revpos");
			}
			StandIns.db("PUT", "filebeatCertificates", certs.toString());
		}
		// Confirms the restore brought the attachments back for later tests.
		assertNotEquals(null, StandIns.doc("filebeatCertificates").optJSONObject("_attachments"));
	}

	@Test
	void connectionsOfOneProcessShareOneLibraryLogFile() throws Exception {
		// as -setup -k connects: the configured database, then setup's own connection
		Application.database.configure(key("ccdb:ccaccount:ccapikey:ccapipassword"));
		new Cloudant(new CloudantCredential("ccdb", "ccaccount", "ccapikey", "ccapipassword"));
		// After two connections, the com.cloudant logger still has exactly one handler, so no
		// second log file was attached.
		assertEquals(1, java.util.logging.Logger.getLogger("com.cloudant").getHandlers().length);
	}
}
