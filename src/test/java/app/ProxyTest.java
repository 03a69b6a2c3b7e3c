/*
 * Checks that the program, run in its own JVM through ProgramRun, sends its portal and database
 * traffic through an HTTP or SOCKS proxy given on the command line, and that it records a distinct
 * state for each kind of proxy failure. Each test runs one or more full program invocations and
 * then reads back the state the program left in its status file. Proxy passwords are first
 * encrypted here in the form the console hands them over. Tests are skipped unless the database
 * service, the proxy access log and the key file are all present.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import util.HMCAdapterUtil;

class ProxyTest {

	/**
	 * Host and port of the local HTTP proxy, with the SOCKS proxy below; tests append them after
	 * an optional "user:password@" prefix.
	 */
	private static final String HTTP = "127.0.0.1:3128";
	private static final String SOCKS = "127.0.0.1:11080";
	/**
	 * Access log of the HTTP proxy; a test reads only the bytes appended after it began, to see
	 * which CONNECT requests the program made.
	 */
	private static final String SQUID_LOG = "/opt/cloud-conn-stubs/proxies/squid-access.log";

	@BeforeEach
	void standIns() {
		StandIns.assumeCloudant();
		assumeTrue(new File(SQUID_LOG).exists() && new File(HMCAdapterUtil.KEY_FILE).exists(), "proxies not running");
	}

	/** The proxy password as the console hands it over: base64 of the encrypted form. */
	private static String encrypted(String password) throws Exception {
		// The key file holds the AES key as hex text; trim removes surrounding whitespace such as
		// a trailing newline, which decodeHex would otherwise reject.
		byte[] key = Hex.decodeHex(new String(Files.readAllBytes(Paths.get(HMCAdapterUtil.KEY_FILE)), StandardCharsets.US_ASCII).trim());
		// A fresh random 16-byte IV, one AES block, is placed before the ciphertext. For example,
		// the 9-byte password "proxypass" pads to one 16-byte block, giving 32 bytes in all.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] ct = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[iv.length + ct.length];
		System.arraycopy(iv, 0, all, 0, iv.length);
		System.arraycopy(ct, 0, all, iv.length, ct.length);
		Base64.Encoder b64 = Base64.getEncoder();
		// Encoded twice: the base64 text of IV plus ciphertext is itself base64-encoded.
		return b64.encodeToString(b64.encodeToString(all).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Runs the program for at most 90 seconds and then compares only the state it recorded, not
	 * its exit code.
	 */
	private static String state(String... args) throws Exception {
		ProgramRun.run(90, args);
		return ProgramRun.state();
	}

	@Test
	void portalAndDatabaseTrafficGoesThroughTheHttpProxyOnItsDefaultPort() throws Exception {
		// The log length before the run lets the later substring skip entries written by earlier
		// tests.
		long logBefore = new File(SQUID_LOG).length();
		// Deleting the config first makes its existence afterwards show that -fetch wrote it.
		new File("/opt/hmc-next/cloud-connector/cloud-connector.config").delete();
		// The proxy is given without a port, so the run only reaches the proxy on 3128 if that
		// default is applied.
		assertEquals("INIT", state("-fetch", "-k", ProgramRun.key(), "--http", "proxyuser:" + encrypted("proxypass") + "@127.0.0.1"));
		assertTrue(new File("/opt/hmc-next/cloud-connector/cloud-connector.config").exists());
		String log = new String(Files.readAllBytes(Paths.get(SQUID_LOG)), StandardCharsets.UTF_8).substring((int) logBefore);
		assertTrue(log.contains("CONNECT localhost:443") && log.contains("CONNECT ccaccount.cloudant.com:443"), log);
	}

	@Test
	void eachProxyFailureEndsInItsState() throws Exception {
		String key = ProgramRun.key();
		String wrong = "proxyuser:" + encrypted("wrong") + "@";
		// A wrong password and a password not produced by encrypted() both count as bad
		// credentials; a closed port is unreachable, and text with no host form is invalid.
		assertEquals("INVALID_HTTP_PROXY_CREDS", state("-fetch", "-k", key, "--http", wrong + HTTP));
		assertEquals("INVALID_HTTP_PROXY_CREDS", state("-fetch", "-k", key, "--http", "proxyuser:bm90LWVuY3J5cHRlZA==@" + HTTP));
		assertEquals("UNREACHABLE_HTTP_PROXY", state("-fetch", "-k", key, "--http", "127.0.0.1:3129"));
		assertEquals("INVALID_HTTP_PROXY", state("-fetch", "-k", key, "--http", "nonsense"));
		// For SOCKS, a host with no port ends as unreachable.
		assertEquals("INVALID_SOCKS_PROXY_CREDS", state("-fetch", "-k", key, "--socks", wrong + SOCKS));
		assertEquals("UNREACHABLE_SOCKS_PROXY", state("-fetch", "-k", key, "--socks", "127.0.0.1"));
		assertEquals("INVALID_SOCKS_PROXY", state("-fetch", "-k", key, "--socks", "nonsense"));
	}

	@Test
	void setupTakesBothProxiesInEitherOrder() throws Exception {
		String key = ProgramRun.key();
		String yml = "/opt/hmc-next/cloud-connector/filebeat/config/filebeat.yml";
		String creds = "proxyuser:" + encrypted("proxypass") + "@";
		// SOCKS is given first, then HTTP; the yml file must carry the decrypted password in the
		// socks5 URL.
		assertEquals("INIT", state("-setup", "-k", key, "--socks", creds + SOCKS, "--http", creds + HTTP));
		assertTrue(new String(Files.readAllBytes(Paths.get(yml)), StandardCharsets.UTF_8).contains("proxy_url: socks5://proxyuser:proxypass@" + SOCKS));
		assertEquals("INIT", state("-setup", "-k", key, "--http", creds + HTTP, "--socks", SOCKS));
		assertTrue(new String(Files.readAllBytes(Paths.get(yml)), StandardCharsets.UTF_8).contains("proxy_url: socks5://" + SOCKS + "\n"));
	}
}
