package configuration;

import database.DatabaseCredential;

import java.util.List;
import java.util.Set;

/**
 * Per-account connector settings: applications, blacklist, field filters, log files and database
 * credential.
 */
public interface CloudConnectorConfiguration {
	
	public void addApplication(CloudApplication application);
	
	/**
	 * Removes the given application from the list of applications stored in this configuration
	 * @param cloudApplication The application to remove
	 * @return true if the application was found and removed. false otherwise.
	 */
	public boolean removeApplication(CloudApplication cloudApplication);
	
	/**
	 * Removes the application with this name from the list of applications stored in this configuration
	 * @param name The name of the application to remove
	 * @return true if the application was found and removed. false otherwise.
	 */
	public boolean removeApplication(String name);
	
	public Set<CloudApplication> getApplications();
	
	public void setBlacklist(Blacklist blackList);
	
	public Blacklist getBlacklist();
	
	/**
	 * getFilters keeps filters in a list, in order. Applications and logs are sets, so duplicates
	 * collapse.
	 */
	public void addFilter(Filter regex);
	
	public List<Filter> getFilters();
	
	public void addLog(String log);
	
	public Set<String> getLogs();
	
	public void setDatabaseCredential(DatabaseCredential credential);
	
	public DatabaseCredential getDatabaseCredential();
}
