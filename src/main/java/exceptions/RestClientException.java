package exceptions;

/**
 * Exception for a REST request to the managed console that failed after all its attempts.
 *
 */
public class RestClientException extends Exception {

	private static final long serialVersionUID = 3566721938125083346L;

	public RestClientException(String message) {
		super(message);
	}

}
