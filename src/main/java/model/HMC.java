/*
 * Holds one console's host and credentials and builds the HTTPS REST URLs used to log on and to
 * run jobs on a managed system. Each URL is the protocol prefix, the stored ip, port 13443 and a
 * fixed path. The job URLs insert the given managed system UUID unchanged, so a UUID u gives a
 * path ending /ManagedSystem/u/do/EnterCoDCode.
 */
package model;

public class HMC implements IBMPowerManagementEntity {

	private String ip;
	private String password;
	private String username;

	/**
	 * Stays null until setUniqueIdentifier is called, and until then getUniqueIdentifier falls
	 * back to ip.
	 */
	private String name;

	private static final String DEFAULT_HOST = "localhost";
	private static final String DEFAULT_USER = "hscroot";
	private static final String DEFAULT_PW = "abc123";
	private static final String HTTP_PROTOCOL = "https://";

	public HMC(String ip, String username, String password) {
		this.password = password;
		this.ip = ip;
		this.username = username;
	}

	public HMC() {
		this.password = DEFAULT_PW;
		this.username = DEFAULT_USER;
		this.ip = DEFAULT_HOST;
	}

	@Override
	public String getLoginURL() {
		return HTTP_PROTOCOL + ip + ":13443" + "/rest/api/web/Logon";
	}
	
	@Override
	public String getCoDKeyJobURL(String msUUID) {
		return HTTP_PROTOCOL + ip + ":13443" + "/rest/api/uom/ManagedSystem/" + msUUID + "/do/EnterCoDCode";
	}
	
	@Override
	public String getThrottleJobURL(String msUUID) {
		return HTTP_PROTOCOL + ip + ":13443" + "/rest/api/uom/ManagedSystem/" + msUUID + "/do/ThrottlePoolMember";
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return ip;
	}

	@Override
	public String getHostname() {
		return this.ip;
	}

	@Override
	public String getUniqueIdentifier() {
		return this.name != null ? this.name : this.ip;
	}

	@Override
	public void setUniqueIdentifier(String uid) {
		this.name = uid;
		
	}

}
