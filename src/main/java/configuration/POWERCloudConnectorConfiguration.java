/*
 * Mutable holder for one connector setup. The blacklist, field filters, log file paths and
 * database credential are supplied at construction, while the application set starts empty and is
 * filled through addApplication. Applications can be removed by object or by name. Removal by name
 * finds an application with exactly that name and hands it to removal by object. Getters return
 * the stored collections themselves, so callers share state with this object.
 */
package configuration;

import database.DatabaseCredential;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class POWERCloudConnectorConfiguration implements CloudConnectorConfiguration {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(POWERCloudConnectorConfiguration.class);
	
	private Set<CloudApplication> apps;
	private Blacklist blackList;
	private List<Filter> filters;
	private Set<String> logs;
	private DatabaseCredential dbCredential;
	
	/**
	 * The filter list and log set are kept by reference, so addFilter and addLog write into the
	 * caller's collections.
	 */
	public POWERCloudConnectorConfiguration(Blacklist blacklist, List<Filter> filter, Set<String> logs, DatabaseCredential dbCredential) {
		this.blackList = blacklist;
		this.filters = filter;
		this.logs = logs;
		this.dbCredential = dbCredential;
		apps = new HashSet<>();
	}

	@Override
	public void addApplication(CloudApplication application) {
		apps.add(application);
	}

	@Override
	public boolean removeApplication(CloudApplication application) {
		if(application == null) {
			LOGGER.info("The object provided is null. Cannot complete remove operation.");
			return false;
		}
		return apps.remove(application);
	}
	
	@Override
	public boolean removeApplication(String name) {
		
		if(name == null || name.isEmpty()) {
			LOGGER.info("The name provided is either null or empty. Exiting.");
			return false;
		}
		
		// Returns from inside the loop, so the set is not changed while it is still being
		// iterated. Only one match is removed even if several applications share the name.
		for(CloudApplication app : apps) {
			String appName = app.getName();
			if(appName != null && appName.equals(name)) {
				LOGGER.info("Matching application found. Removing it from this configuration.");
				return removeApplication(app);
			}
		}
		
		LOGGER.info("No application named " + name + " was found");
		
		return false;
	}

	@Override
	public Set<CloudApplication> getApplications() {
		return apps;
	}

	@Override
	public void setBlacklist(Blacklist blackList) {
		this.blackList = blackList;
	}

	@Override
	public Blacklist getBlacklist() {
		return blackList;
	}

	@Override
	public void addFilter(Filter filter) {
		this.filters.add(filter);
	}

	@Override
	public List<Filter> getFilters() {
		return filters;
	}
	
	@Override
	public void addLog(String log) {
		logs.add(log);
	}
	
	@Override
	public Set<String> getLogs() {
		return logs;
	}

	@Override
	public void setDatabaseCredential(DatabaseCredential dbCredential) {
		this.dbCredential = dbCredential;
	}

	@Override
	public DatabaseCredential getDatabaseCredential() {
		return dbCredential;
	}
	
	/**
	 * Sections appear in order: filters, the blacklist, one line per application, then the
	 * Filebeat log paths.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("filters: ");
		
		for(Filter f : filters) {
			sb.append(f.toString()+", ");
		}
		sb.append("\n");
		sb.append(blackList.toString());
		sb.append("\n");
		for(CloudApplication app : apps) {
			sb.append(app.toString());
			sb.append("\n");
		}
		
		sb.append("Filebeat Logs:\n");
		for(String log : logs) {
			sb.append(log+"\n");
		}
		sb.append("\n");
		
		return sb.toString();
	}

}
