package security;

/**
 * The session token of the HMC REST API, sent as the X-API-Session header.
 */
public class XApiSessionToken implements Secret {

	private String token;

	public XApiSessionToken(String token) {
		this.token = token;
	}

	@Override
	public String getSecret() {
		return token;
	}
}
