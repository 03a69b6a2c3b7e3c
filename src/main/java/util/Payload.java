package util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The unit of data saved for an endpoint: the endpoint's name holding the list of its entries,
 * written as {"name":[entry1,...,entryN]}.
 */
public class Payload {

	private final String name;
	private final List<JSONObject> objects = new ArrayList<>();

	public Payload(String name) {
		this.name = name;
	}

	/**
	 * Adds an entry at the end of the payload.
	 * @param object
	 */
	public void add(JSONObject object) {
		objects.add(object);
	}

	@Override
	public String toString() {
		JSONObject payload = new JSONObject();
		payload.put(name, new JSONArray(objects));
		return payload.toString();
	}

}
