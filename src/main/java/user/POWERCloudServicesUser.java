/*
 * Pairs a username with the Credential used for shipping data; only the credential is exposed.
 */
package user;

public class POWERCloudServicesUser implements User {

	private String username;
	private Credential credential;

	public POWERCloudServicesUser(String username, Credential credential) {
		this.username = username;
		this.credential = credential;
	}

	@Override
	public Credential getCredential() {
		return credential;
	}
}
