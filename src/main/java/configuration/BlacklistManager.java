/*
 * Wraps a Blacklist and answers whether managed systems are blocked by checking their MTMS string
 * against it. A missing system or a missing MTMS counts as blocked. updateCache compares the held
 * list with a new one and only reports whether they differ, leaving the held list in place.
 */
package configuration;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rest.model.ManagedSystem;

public class BlacklistManager {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BlacklistManager.class);
	
	private Blacklist blackList;
	
	public BlacklistManager() {
		blackList = new ManagedSystemBlacklist();
	}
	
	public BlacklistManager(Blacklist blacklist) {
		blackList = blacklist;
	}
	
	/**
	 * Returns true only when the lists differ, which tells the caller to clear its cache. The held
	 * list is not replaced here; setBlackList does that.
	 */
	public boolean updateCache(Blacklist newBlackList) {
		if(blackList == null) {
			LOGGER.error("Blacklist was not set. Can't update cache.");
			return false;
		}
		if(!blackList.same(newBlackList)) {
			LOGGER.info("The blacklists don't match. Clearing cache...");
			return true;
		}
		return false;
	}
	
	public void setBlackList(Blacklist blackList) {
		this.blackList = blackList;
	}
	
	/**
	 * Stops at the first system that is blacklisted or lacks an MTMS; an empty list gives false.
	 */
	public boolean isEntryInBlacklist(List<ManagedSystem> managedSystems) {
		for(ManagedSystem system : managedSystems) {
			if(isEntryInBlacklist(system)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isEntryInBlacklist(ManagedSystem managedSystem) {
		
		if(managedSystem == null || managedSystem.getMTMS() == null) {
			LOGGER.error("ManagedSystem object is null or there is no MTMS..Can't determine if in blacklist.");
			return true;
		}
		
		boolean isInBlackList = blackList.contains(managedSystem.getMTMS().toString());
		LOGGER.info("Is blacklisted? {}", isInBlackList);
		
		return isInBlackList;
	}
	
	public boolean isEntryInBlacklist(String msMTMS) {
		
		if(msMTMS == null) {
			return true;
		}
		
		boolean isInBlackList = blackList.contains(msMTMS);
		LOGGER.info("Is blacklisted? {}", isInBlackList);
		
		return isInBlackList;
	}

}
