package util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON helpers: reading the configuration file and turning the HMC's XML entries into the
 * pruned, all-string JSON that is saved.
 */
public class JSONUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(JSONUtil.class);

	private JSONUtil() {}

	/**
	 * Reads the file as one JSON object.
	 * @param f
	 * @return the JSON object the file holds
	 * @throws IOException when the file cannot be read or does not hold a JSON object
	 */
	public static JSONObject createJSONObjectFromFile(File f) throws IOException {
		String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		try {
			return new JSONObject(content);
		} catch (JSONException e) {
			throw new IOException("File " + f.getAbsolutePath() + " does not hold a JSON object: " + e.getMessage(), e);
		}
	}

	/**
	 * Converts XML to JSON: elements become keys, attributes become keys of their element and
	 * numeric-looking text becomes numbers.
	 * @param xml
	 * @return the JSON object
	 */
	public static JSONObject convertXML2JSON(String xml) {
		return XML.toJSONObject(xml);
	}

	/**
	 * Applies the given pruning function to the JSON object with the white list.
	 * @param whiteList
	 * @param jsonObject
	 * @param function
	 */
	public static void removeKeyValuePairsForKeys(Set<String> whiteList, JSONObject jsonObject,
			BiConsumer<Set<String>, JSONObject> function) {
		function.accept(whiteList, jsonObject);
	}

	/**
	 * Removes every key whose name is not in the white list, at every level: the values of the
	 * keys that stay are pruned in turn, as are the objects held in their arrays.
	 * @param whiteList
	 * @param jsonObject
	 */
	public static void removeKeyValuePairsForAllKeysNotInWhiteList(Set<String> whiteList, JSONObject jsonObject) {
		List<String> keys = new ArrayList<>(jsonObject.keySet());
		for (String key : keys) {
			if (!whiteList.contains(key)) {
				LOGGER.trace("Removing key {}", key);
				jsonObject.remove(key);
			} else {
				removeKeysNotInWhiteList(whiteList, jsonObject.get(key));
			}
		}
	}

	private static void removeKeysNotInWhiteList(Set<String> whiteList, Object value) {
		if (value instanceof JSONObject) {
			removeKeyValuePairsForAllKeysNotInWhiteList(whiteList, (JSONObject) value);
		} else if (value instanceof JSONArray) {
			for (Object element : (JSONArray) value) {
				removeKeysNotInWhiteList(whiteList, element);
			}
		}
	}

	/**
	 * Replaces every number in the JSON object, at every level (objects and arrays), by its
	 * text (org.json reads decimals as BigDecimal, so "1.50" stays "1.50").
	 * @param jsonObject
	 */
	public static void convertNumbersToStrings(JSONObject jsonObject) {
		for (String key : new ArrayList<>(jsonObject.keySet())) {
			jsonObject.put(key, numbersToStrings(jsonObject.get(key)));
		}
	}

	private static Object numbersToStrings(Object value) {
		if (value instanceof Number) {
			return value.toString();
		} else if (value instanceof JSONObject) {
			convertNumbersToStrings((JSONObject) value);
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				array.put(i, numbersToStrings(array.get(i)));
			}
		}
		return value;
	}

}
