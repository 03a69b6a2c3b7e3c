/*
 * Holds the four strings that identify a Cloudant database and its account behind the
 * DatabaseCredential interface. Each has a plain getter and setter with no checks, so null or
 * empty values are kept exactly as given.
 */
package database;

/**
 * The credential of a Cloudant database: its name, the account and the API key and password.
 */
public class CloudantCredential implements DatabaseCredential {

	private String databaseName;
	private String username;
	private String apiKey;
	private String apiPassword;

	/**
	 * All four parameters are strings, so a call that swaps them still compiles; keep the order
	 * database name, username, API key, API password.
	 */
	public CloudantCredential(String databaseName, String username, String apiKey, String apiPassword) {
		this.databaseName = databaseName;
		this.username = username;
		this.apiKey = apiKey;
		this.apiPassword = apiPassword;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public String getApiKey() {
		return apiKey;
	}

	@Override
	public void setApiPassword(String apiPassword) {
		this.apiPassword = apiPassword;
	}

	@Override
	public String getApiPassword() {
		return apiPassword;
	}
}
