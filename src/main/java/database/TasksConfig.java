package database;

import org.json.JSONObject;

/**
 * Wrapper class which caches a task doc's content and its revision.
 *
 */
public class TasksConfig {

	private String revision;
	private JSONObject config;

	/**
	 * Stores both values as given, without checking or copying them.
	 */
	public TasksConfig(String revision, JSONObject config) {
		this.revision = revision;
		this.config = config;
	}

	public String getRevision() {
		return revision;
	}

	public JSONObject getConfigAsJSON() {
		return config;
	}

}
