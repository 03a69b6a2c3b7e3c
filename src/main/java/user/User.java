package user;

/**
 * The user of an account and the credential its data is shipped with.
 */
public interface User {

	public Credential getCredential();
}
