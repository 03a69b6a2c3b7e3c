package app;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The stand-ins that stubs/start runs: tests that need one are skipped when it is not there.
 */
public final class StandIns {

	static {
		System.setProperty("javax.net.ssl.trustStore", ProgramRun.TRUST_STORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	private StandIns() {}

	private static boolean listening(String host, int port) {
		try (Socket s = new Socket()) {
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
}
