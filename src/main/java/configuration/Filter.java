/*
 * Contract for a regex replacement tied to a dotted field path.
 */
package configuration;

public interface Filter {
	
	public String apply(String s);
	
	public String getFullPath();
	
	public String[] getFullPathTokens();
	
	public String getAnchor();
	
	public String getRegex();
	
	public String getReplaceWith();
	
}
