/*
 * Builds flat JSON records of shared storage pool usage and fetches pool preference entries from a
 * management console REST endpoint. getSSPPreferenceList requests a feed and gathers the
 * preference objects of every entry. retrieveSSPMetricsFromJson parses an sspUtil document and
 * turns each sample into one record through populateSSPSample. That record copies pool identity
 * from utilInfo and nests node and tier I/O figures built by retrieveNodeUtils and
 * populateTierUtil. populateIOMetrics fills the same three I/O fields at the pool, node and tier
 * levels. The class holds no state and cannot be instantiated.
 */
package metrics;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;

import rest.model.Entry;
import rest.model.Feed;
import rest.model.ManagementConsoleSSPPreference;

/**
 * Retrieve the SSP metrics from the different sources
 *
 */
public class SharedStoragePoolMetricsRetriever {

	private static final Logger LOGGER = LoggerFactory.getLogger(SharedStoragePoolMetricsRetriever.class.getName());

	private SharedStoragePoolMetricsRetriever() {

	}

	/**
	 * Never returns null. The session ID is passed through to MetricsRestUtils with a URL on port
	 * 13443 built from the host name. A REST failure, an empty feed or entries without preferences
	 * all give an empty list.
	 */
	public static List<ManagementConsoleSSPPreference> getSSPPreferenceList(String hmcHostName, String sessionID) {

		List<ManagementConsoleSSPPreference> list = new ArrayList<>();

		Feed feed = null;
		String uri = "https://" + hmcHostName + ":13443/rest/api/pcm/preferences/SSP";
		try {
			// Only RestClientException is caught here, so on that failure feed stays null and the
			// method falls through to return the empty list.
			feed = MetricsRestUtils.getUrlResponseAsFeed(uri, sessionID);
		} catch (RestClientException e) {
			LOGGER.error("Performance : Could not retrieve SSP preferences " + e);
		}
		List<Entry> entryList = null;
		if (feed != null) {
			entryList = feed.getEntry();
		}
		if (entryList != null && !entryList.isEmpty()) {
			for (Entry entry : entryList) {
				if (entry.getContent().getManagementConsolePCMSSPPreference().getManagementConsoleSSPPreferences() != null) {
					list.addAll(entry.getContent().getManagementConsolePCMSSPPreference().getManagementConsoleSSPPreferences());
				}
			}

		}

		return list;

	}

	/**
	 * This method retrieves the SSP metrics from JSON
	 * 
	 * @param jsonFile
	 * @param uuid
	 * @throws ParseException
	 */
	public static List<JSONObject> retrieveSSPMetricsFromJson(String jsonFile, String uuid) throws ParseException {
		// Returns an empty list when validation fails. A JSONException anywhere in the loop ends
		// processing, but records already added are still returned. A ParseException from a
		// timestamp is not caught and reaches the caller.
		List<JSONObject> retList = new ArrayList<>();
		try {
			if (!MetricsRestUtils.isValidProcessedSSPJson(jsonFile)) {
				return retList;
			}

			JSONObject processedJson = new JSONObject(jsonFile);
			JSONArray utilSamples = processedJson.getJSONObject("sspUtil").getJSONArray("utilSamples");
			JSONObject utilInfo = processedJson.getJSONObject("sspUtil").getJSONObject("utilInfo");
			// Frequency is stored as a string, so an integer 30 becomes "30".
			String frequency = processedJson.getJSONObject("sspUtil").getJSONObject("utilInfo").getInt("frequency") + "";
			for (int n = 0; n < utilSamples.length(); n++) {
				JSONObject utilSample = utilSamples.getJSONObject(n);
				// Samples that lack either sampleInfo or poolUtil are skipped without a log entry.
				if (utilSample.has("sampleInfo") && utilSample.has("poolUtil")) {
					// getTime gives epoch milliseconds. Dividing by THOUSAND_D and rounding to the
					// nearest whole number turns that into the value stored as timeStamp.
					long sampleTime = Math
							.round(MetricsRestUtils.PCM_DATE_FORMAT.parse(utilSample.getJSONObject("sampleInfo").getString("timeStamp")).getTime()
									/ MetricsRestUtils.THOUSAND_D.doubleValue());
					JSONObject retObj = populateSSPSample(utilInfo, utilSample, sampleTime);
					// Added after populateSSPSample, so every record from one document shares the
					// same frequency, and the uuid argument is stored under consoleMTMS.
					retObj.put("frequency", frequency);
					retObj.put("consoleMTMS", uuid);
					LOGGER.info("Frequency " + frequency + " for " + retObj.get("name"));
					retList.add(retObj);
				}
			}
		} catch (JSONException e) {
			LOGGER.error("Performance : Error retrieving SSP Metrics " + e);

		}
		return retList;
	}

	/**
	 * Every utilInfo key read with getString is required. A missing key throws a JSONException
	 * that is caught only in retrieveSSPMetricsFromJson, which stops the remaining samples.
	 * nodeUtil is optional.
	 */
	private static JSONObject populateSSPSample(JSONObject utilInfo, JSONObject utilSample, long sampleTime) {
		JSONObject retObj = new JSONObject();
		retObj.put("name", utilInfo.getString("name"));
		retObj.put("timeStamp", sampleTime);
		retObj.put("sampleType", "SharedStoragePool");
		retObj.put("poolId", utilInfo.getString("poolId"));
		retObj.put("clusterName", utilInfo.getString("clusterName"));
		retObj.put("clusterId", utilInfo.getString("clusterId"));
		retObj.put("uuid", utilInfo.getString("uuid"));
		retObj.put("clusterUuid", utilInfo.getString("clusterUuid"));

		// Pool-level I/O is read outside any try, so a malformed poolUtil array fails the whole
		// sample rather than just one field.
		populateIOMetrics(utilSample.getJSONObject("poolUtil"), retObj);
		if (utilSample.getJSONObject("poolUtil").has("nodeUtil")) {
			retObj.put("nodeUtil", retrieveNodeUtils(utilSample.getJSONObject("poolUtil").getJSONArray("nodeUtil")));
		}

		return retObj;
	}

	/**
	 * Each node has its own try, so a malformed node is logged and left out while the other nodes
	 * are kept. id is copied with get, so it keeps whatever JSON type the source has.
	 */
	private static JSONArray retrieveNodeUtils(JSONArray nodeArray) {
		JSONArray retNodeArray = new JSONArray();
		for (int i = 0; i < nodeArray.length(); i++) {
			JSONObject nodeObject = nodeArray.getJSONObject(i);
			JSONObject retNodeObj = new JSONObject();
			try {
				retNodeObj.put("name", nodeObject.getString("name"));
				retNodeObj.put("id", nodeObject.get("id"));
				retNodeObj.put("mtms", nodeObject.getString("mtms"));
				populateIOMetrics(nodeObject, retNodeObj);
				if (nodeObject.has("tierUtil")) {
					JSONArray tierArray = nodeObject.getJSONArray("tierUtil");
					JSONArray retTierArray = new JSONArray();
					populateTierUtil(tierArray,retTierArray);
					retNodeObj.put("tierUtil", retTierArray);
				}
				retNodeArray.put(retNodeObj);
			} catch (JSONException e) {
				LOGGER.error("Performance : Not able to populate Node Metrics of the SSP. Continue with the next Node Sampple " + e);
			}
		}
		return retNodeArray;
	}

	/**
	 * Appends into the caller's array instead of returning one. A tier that fails is logged and
	 * skipped individually.
	 */
	private static void populateTierUtil(JSONArray tierArray, JSONArray retTierArray) {
		for (int j = 0; j < tierArray.length(); j++) {
			try {
				JSONObject tierObject = tierArray.getJSONObject(j);
				JSONObject retTierObj = new JSONObject();
				retTierObj.put("name", tierObject.getString("name"));
				populateIOMetrics(tierObject, retTierObj);
				retTierArray.put(retTierObj);
			} catch (JSONException e) {
				LOGGER.error("Performance : Error while processing the Tier Util of the Node." + e);
			}

		}
	}

	/**
	 * Only element 0 of each metric array is used. An empty or missing array throws a
	 * JSONException, which the caller's catch must handle.
	 */
	private static void populateIOMetrics(JSONObject sourceJson, JSONObject retObj) {
		retObj.put("transmittedBytes", sourceJson.getJSONArray("transmittedBytes").getDouble(0));
		retObj.put("readBytes", sourceJson.getJSONArray("readBytes").getDouble(0));
		retObj.put("writeBytes", sourceJson.getJSONArray("writeBytes").getDouble(0));
	}

}
