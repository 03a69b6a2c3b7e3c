package util;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network helpers: proxy address checks, console commands and the ntpd state.
 */
public class NetworkUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkUtil.class);

	private static final String NTPD_STATE_COMMAND = "systemctl is-active ntpd";
	private static final String ACTIVE = "active";
	private static final int MAX_PORT = 65535;

	private NetworkUtil() {}

	/**
	 * Checks the form of a proxy given as host[:port] or user:password@host[:port], where the
	 * password is base64. The host is an IPv4 address or a fully qualified host name (a bare word
	 * such as "nonsense" is refused); the port, when given (else ProxyBean's default applies), is
	 * a number from 1 to 65535.
	 * @param uri
	 * @return true when the proxy is well formed
	 */
	public static boolean isValidUri(String uri) {
		if (uri == null || uri.isEmpty()) {
			return false;
		}
		String hostPort = uri;
		if (uri.contains("@")) {
			String[] tokens = uri.split("@", -1);
			if (tokens.length != 2 || !isValidAuth(tokens[0])) {
				return false;
			}
			hostPort = tokens[1];
		}
		String[] hostAndPort = hostPort.split(":", -1);
		return hostAndPort.length <= 2 && isValidHost(hostAndPort[0])
				&& (hostAndPort.length == 1 || isValidPort(hostAndPort[1]));
	}

	private static boolean isValidAuth(String auth) {
		String[] tokens = auth.split(":", -1);
		return tokens.length == 2 && !tokens[0].isEmpty() && !tokens[1].isEmpty()
				&& tokens[1].chars().allMatch(c -> c < 128 && Base64.isBase64((byte) c));
	}

	private static boolean isValidHost(String host) {
		return InetAddresses.isInetAddress(host) || (host.contains(".") && InternetDomainName.isValid(host));
	}

	private static boolean isValidPort(String port) {
		if (port.isEmpty() || port.length() > 5 || !port.chars().allMatch(Character::isDigit)) {
			return false;
		}
		int p = Integer.parseInt(port);
		return p >= 1 && p <= MAX_PORT;
	}

	/**
	 * Runs the command (its words split on spaces), waits for it to end and returns what it
	 * wrote to its standard output, without the trailing line break.
	 * @param command
	 * @return the command's output
	 * @throws IOException when the command cannot be run or ends with a non-zero status
	 */
	public static String executeCommand(String command) throws IOException {
		LOGGER.debug("Running command {}", command);
		Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0) {
				throw new IOException(command + " ended with status " + process.exitValue());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for " + command, e);
		}
		return output.trim();
	}

	/**
	 * Whether the ntpd service is active on this console.
	 * @return true when systemd reports ntpd active, false otherwise or on any error
	 */
	public static boolean isActiveNTPD() {
		try {
			return ACTIVE.equals(executeCommand(NTPD_STATE_COMMAND));
		} catch (IOException e) {
			LOGGER.info("ntpd is not active: {}", e.getMessage());
			return false;
		}
	}

}
