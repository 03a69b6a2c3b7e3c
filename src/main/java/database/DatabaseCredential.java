package database;

/**
 * Interface for certain credentials that will be used in accessing databases.
 *
 */
public interface DatabaseCredential {
	/**
	 * Set the username for this credential.
	 *
	 * @param username username for credential.
	 */
	public void setUsername(String username);
	/**
	 * @return username for credential.
	 */
	public String getUsername();
	/**
	 * Set the name of the database.
	 *
	 * @param databaseName the database name.
	 */
	public void setDatabaseName(String databaseName);
	/**
	 * @return name of the database.
	 */
	public String getDatabaseName();
	/**
	 * Set the API key for this credential.
	 *
	 * @param apiKey key for credential.
	 */
	public void setApiKey(String apiKey);
	/**
	 * @return the API key for this credential.
	 */
	public String getApiKey();
	/**
	 * Set the API password for this credential.
	 *
	 * @param apiPassword the password for credential.
	 */
	public void setApiPassword(String apiPassword);
	/**
	 * @return the API password for this credential.
	 */
	public String getApiPassword();
}
