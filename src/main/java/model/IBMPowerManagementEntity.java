/*
 * Contract for a management endpoint: credentials, a settable identifier, and builders for logon
 * and per-system job URLs.
 */
package model;

public interface IBMPowerManagementEntity {

	public String getUniqueIdentifier();

	public void setUniqueIdentifier(String uid);

	public String getUsername();

	public String getPassword();

	public String getLoginURL();

	public String getHostname();

	public String getCoDKeyJobURL(String serialNumber);
	
	public String getThrottleJobURL(String msUUID);

}
