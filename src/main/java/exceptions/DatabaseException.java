package exceptions;

/**
 * Exception for a database that cannot be configured or reached. It is unchecked, since key
 * validation throws it from methods that declare nothing.
 *
 */
public class DatabaseException extends RuntimeException {

	private static final long serialVersionUID = 4120457125672389542L;
	private static final String DEFAULT_MESSAGE = "Could not establish connection with database.";

	public DatabaseException() {
		super(DEFAULT_MESSAGE);
	}

	public DatabaseException(String message) {
		super(message);
	}

}
