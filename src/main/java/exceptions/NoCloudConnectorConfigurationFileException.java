/*
 * Checked exception for when no cloud connector configuration file was defined. Its no-argument
 * constructor uses that statement as the message, and the other constructors pass their arguments
 * straight to Exception.
 */
package exceptions;

/**
 * Exception for when no cloud connector configuration file was defined.
 *
 */
public class NoCloudConnectorConfigurationFileException extends Exception {

	private static final long serialVersionUID = 1997753363232807009L;
	private static final String DEFAULT_MESSAGE = "No cloud connector configuration file was defined.";

	/**
	 * Public texts for proxy connection failures: timeout, refusal and required authentication.
	 * Callers can pass them to the message constructors, so matching failures are reported with
	 * the same wording.
	 */
	public static final String PROXY_TIMEOUT = "Connection timed out";
	public static final String PROXY_CONN_REFUSED = "Connection refused";
	public static final String PROXY_AUTH_REQ = "Proxy Authentication Required";

	public NoCloudConnectorConfigurationFileException() {
		super(DEFAULT_MESSAGE);
	}

	public NoCloudConnectorConfigurationFileException(String message) {
		super(message);
	}

	public NoCloudConnectorConfigurationFileException(Throwable cause) {
		super(cause);
	}

	public NoCloudConnectorConfigurationFileException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoCloudConnectorConfigurationFileException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
