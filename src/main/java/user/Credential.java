package user;

/**
 * Where filebeat ships the collected data.
 */
public interface Credential {

	public String getIPAddress();

	public String getFilebeatPort();
}
