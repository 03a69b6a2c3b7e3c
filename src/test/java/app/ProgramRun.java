package app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import status.CloudConnectorStatus;

/**
 * Runs the program as users start it, in a JVM of its own with the test class path.
 */
public final class ProgramRun {

	public static final File EXAMPLE = new File("examples/cloud-connector.config");
	public static final File TRUST_STORE = new File("/opt/cloud-conn-stubs/truststore.jks");
	private static final File LOG = new File("target/program.log");

	public final int exitCode;
	public final String output;

	private ProgramRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** Runs main with the arguments until it exits, at most the given seconds. */
	public static ProgramRun run(long seconds, String... args) throws Exception {
		Process p = start(args);
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
		}
		return new ProgramRun(p.exitValue(), output());
	}

	/** Starts main with the arguments, its output going to target/program.log. */
	public static Process start(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.trustStore=" + TRUST_STORE, "-Djavax.net.ssl.trustStorePassword=changeit",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), "app.Application"));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(LOG).start();
	}

	/** What the last program started has written so far. */
	public static String output() throws Exception {
		return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
	}

	/** The -k key of the portal stand-in. */
	public static String key() throws Exception {
		String secret = new String(Files.readAllBytes(new File("/opt/cloud-conn-stubs/portal.secret").toPath()), StandardCharsets.UTF_8).trim();
		return Base64.getEncoder().encodeToString((secret + ":localhost").getBytes(StandardCharsets.UTF_8));
	}

	public static String state() throws Exception {
		String text = new String(Files.readAllBytes(CloudConnectorStatus.STATUS_FILE.toPath()), StandardCharsets.UTF_8);
		return new JSONObject(text).getString("state");
	}
}
