/*
 * Holds the address and filebeat port that collected data is shipped to, both kept as strings
 * exactly as given.
 */
package user;

public class LogstashCredential implements Credential {

	private String ip;
	private String filebeatPort;

	public LogstashCredential(String ip, String filebeatPort) {
		this.ip = ip;
		this.filebeatPort = filebeatPort;
	}

	@Override
	public String getIPAddress() {
		return ip;
	}

	@Override
	public String getFilebeatPort() {
		return filebeatPort;
	}
}
