package security;

/**
 * A secret, such as a session token.
 */
public interface Secret {

	public String getSecret();
}
