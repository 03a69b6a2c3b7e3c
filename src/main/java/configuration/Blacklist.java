/*
 * Contract for a set of MTMS strings with edits, lookups, size and set comparison.
 */
package configuration;

import java.util.Set;

public interface Blacklist {
	
	public void add(String mtms);
	
	public boolean remove(String mtms);
	
	public Set<String> getMembers();
	
	public boolean contains(String mtms);
	
	public int size();
	
	public boolean same(Blacklist blacklist);

}
