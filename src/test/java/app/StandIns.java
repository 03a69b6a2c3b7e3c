/*
 * Lets tests find out whether the local HMC and database services are listening, and skip
 * themselves if not. It also gives tests direct HTTPS access to the database. The static block
 * points this JVM's default trust store at the same store that ProgramRun passes to the program,
 * so HttpClient calls made here accept those services' certificates.
 */
package app;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * The stand-ins that stubs/start runs: tests that need one are skipped when it is not there.
 */
public final class StandIns {

	static {
		// Set when the class is first loaded; the default SSL context reads these properties only
		// once, when it is created.
		System.setProperty("javax.net.ssl.trustStore", ProgramRun.TRUST_STORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	private StandIns() {}

	private static boolean listening(String host, int port) {
		try (Socket s = new Socket()) {
			// A one-second connect timeout keeps a missing service from stalling each test; any
			// failure, whether refused or timed out, counts as not listening.
			s.connect(new InetSocketAddress(host, port), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void assumeHmc() {
		assumeTrue(ProgramRun.TRUST_STORE.exists() && listening("localhost", 13443), "HMC stand-in not running");
	}

	public static void assumeCloudant() {
		assumeTrue(ProgramRun.TRUST_STORE.exists() && listening("localhost", 443), "Cloudant stand-in not running");
	}

	/** Sends a request to the database stand-in as its one user and answers the body. */
	public static String db(String method, String path, String json) throws Exception {
		// The path is appended to the database URL as it is, so callers put query strings such as
		// ?rev= in it. A null json sends no body, as used for GET and DELETE.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("https://ccaccount.cloudant.com/ccdb/" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("ccapikey:ccapipassword".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	public static JSONObject doc(String id) throws Exception {
		return new JSONObject(db("GET", id, null));
	}
}
