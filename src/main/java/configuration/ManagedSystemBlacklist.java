/*
 * Stores MTMS strings in a HashSet, so duplicates collapse and order is unspecified. same()
 * compares two blacklists by size first and then by membership.
 */
package configuration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedSystemBlacklist implements Blacklist {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ManagedSystemBlacklist.class);
	private Set<String> blackList;
	
	public ManagedSystemBlacklist() {
		blackList = new HashSet<>();
	}

	@Override
	public void add(String mtms) {
		blackList.add(mtms);
	}

	@Override
	public boolean remove(String mtms) {
		return blackList.remove(mtms);
	}

	/**
	 * Returns the live set, so changes made through it alter this blacklist.
	 */
	@Override
	public Set<String> getMembers() {
		return blackList;
	}
	
	@Override
	public int size() {
		return blackList.size();
	}
	
	@Override
	public boolean contains(String s) {
		return blackList.contains(s);
	}
	
	/**
	 * Equal sizes plus every local member being present in the other list prove the two sets are
	 * equal. For example, {A,B} against {A,C} passes the size check and fails when B is checked.
	 */
	@Override
	public boolean same(Blacklist newBlackList) {
		Iterator<String> iter = blackList.iterator();
		LOGGER.info("Comparing blacklists for equality...");
		
		if(newBlackList.size() != blackList.size()) {
			return false;
		}
		
		while(iter.hasNext()) {
			String mtms = iter.next();
			LOGGER.info("Checking if new contains {}", mtms);
			if(!newBlackList.contains(mtms)) {
				LOGGER.info("New does not contain {}", mtms);
				return false;
			}
			LOGGER.info("New contains {}", mtms);
		}
		
		return true;
	}
	
	/**
	 * Members are appended after the header with no separator.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("-------Blacklist-------");
		for(String member : blackList) {
			sb.append(member);
		}
		return sb.toString();
	}
	
	

}
