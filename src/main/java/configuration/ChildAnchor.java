package configuration;

import java.util.List;
import java.util.Map;

/**
 * A named sub-entry of a child endpoint, with its own data paths and collected data.
 */
public interface ChildAnchor {

	public void setName(String name);
	
	public String getName();
	
	public void addDataPath(DataPath path);
	
	public List<DataPath> getDataPaths();
	
	/**
	 * Stores data keyed by URL. A repeated URL replaces the earlier data until flush.
	 */
	public void put(String url, String data);
	
	public Map<String, String> getData();
	
	/**
	 * Method is used to reset the state of the object. This could be used to clear the data map.
	 */
	public void flush();
}
