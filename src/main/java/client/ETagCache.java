package client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * This cache is used to keep track of URL endpoints and their associated
 * etags.
 */
public enum ETagCache {

	/**
	 * A single shared instance. The ConcurrentHashMap lets several polling threads read and write
	 * URL-to-ETag entries at once.
	 */
	INSTANCE;

	private Map<String, String> cache;

	ETagCache() {
		cache = new ConcurrentHashMap<>();
	}

	public String get(String url) {
		return cache.get(url);
	}

	public void put(String url, String ETag) {
		cache.put(url, ETag);
	}

	public void clear() {
		cache.clear();
	}
}
