package app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
		return new ProgramRun(p.exitValue(), new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Starts main with the arguments, its output going to target/program.log. */
	public static Process start(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.trustStore=" + TRUST_STORE, "-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", System.getProperty("java.class.path"), "app.Application"));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	public static String state() throws Exception {
		String text = new String(Files.readAllBytes(CloudConnectorStatus.STATUS_FILE.toPath()), StandardCharsets.UTF_8);
		return new JSONObject(text).getString("state");
	}
}
