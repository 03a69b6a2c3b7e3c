/*
 * Checked exception for proxy problems, so callers must catch or declare it. The no-argument
 * constructor supplies a generic message. The public constants give fixed texts for an unreachable
 * proxy or bad credentials, one each for socks and http, to pass to the message constructors.
 */
package exceptions;

/**
 * Exception for an invalid or unreachable proxy.
 *
 */
public class InvalidProxyException extends Exception {

	private static final long serialVersionUID = 1997753363232807009L;
	private static final String DEFAULT_MESSAGE = "Invalid proxy.";

	/**
	 * Shared texts so that every report of the same proxy failure carries identical wording.
	 */
	public static final String UNREACHABLE_SOCKS_PROXY = "The socks proxy is unreachable";
	public static final String UNREACHABLE_HTTP_PROXY = "The http proxy is unreachable";
	public static final String INVALID_SOCKS_CREDS = "Invalid socks proxy credentials";
	public static final String INVALID_HTTP_CREDS = "Invalid http proxy credentials";

	public InvalidProxyException() {
		super(DEFAULT_MESSAGE);
	}

	public InvalidProxyException(String message) {
		super(message);
	}

	public InvalidProxyException(Throwable cause) {
		super(cause);
	}

	public InvalidProxyException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidProxyException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
