/*
 * Contract for a settable path that yields a list of whitelist strings.
 */
package configuration;

import java.util.List;

public interface DataPath {

	public void setPath(String path);
	
	public String getPath();
	
	public List<String> getWhiteList();
	
}
