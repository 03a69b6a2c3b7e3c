package status;

import java.time.Instant;

import org.json.JSONObject;

/**
 * Records what has been saved: how many payloads, how many bytes and when the last one was. The
 * payloads themselves are not held.
 */
public class Memory {

	private long payloads;
	private long bytes;
	private Instant lastSaved;

	public synchronized void save(String payload) {
		payloads++;
		bytes += payload.length();
		lastSaved = Instant.now();
	}

	/**
	 * The figures as they go into the status file.
	 */
	public synchronized JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("payloads", payloads);
		json.put("bytes", bytes);
		json.put("lastSaved", lastSaved == null ? "" : lastSaved.toString());
		return json;
	}
}
