/*
 * Turns processed managed-system utilization JSON into one flat record per VIOS per sample.
 * retrieveVIOSMetricsFromJson validates and parses the systemUtil document, converts each sample's
 * timestamp, and passes the sample's viosUtil array to retrieveViosMetrics. That method copies
 * system identity and the processor and memory figures. When the matching section exists, it adds
 * network totals gathered in a NetworkDataBean, adapter lists from retrieveSharedAdapters and
 * retrieveVirtualEthAdapters, and storage totals gathered in a StorageDataBean.
 */
package metrics;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve the VIOS metrics from the different sources
 *
 */
public class VirtualIOServerMetricsRetriever {

	private static final Logger LOGGER = LoggerFactory.getLogger(VirtualIOServerMetricsRetriever.class.getName());

	private VirtualIOServerMetricsRetriever() {

	}

	/**
	 * This method retrieves VIOS metrics from JSON
	 * 
	 * @param jsonFile
	 * @param uuid
	 * @throws ParseException
	 */
	static List<JSONObject> retrieveVIOSMetricsFromJson(String jsonFile, String uuid) throws ParseException {
		// Returns an empty list when validation fails. The inner catch is per sample, so a bad
		// VIOS drops only that sample's records and the loop goes on. The outer catch stops
		// everything on a structural error. ParseException reaches the caller.
		List<JSONObject> retList = new ArrayList<>();
		try {
			if (!MetricsRestUtils.isValidProcessedMSJson(jsonFile)) {
				return retList;
			}
			JSONObject msJson = new JSONObject(jsonFile);
			// An integer frequency of 60 is stored as the string "60".
			String frequency = msJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getInt("frequency") + "";

			JSONArray utilSamples = msJson.getJSONObject("systemUtil").getJSONArray("utilSamples");
			JSONObject utilInfo = msJson.getJSONObject("systemUtil").getJSONObject("utilInfo");
			for (int n = 0; n < utilSamples.length(); n++) {
				JSONObject utilSample = utilSamples.getJSONObject(n);
				if (utilSample.has("sampleInfo") && utilSample.has("viosUtil")) {
					long sampleTime = MetricsRestUtils.PCM_DATE_FORMAT.parse(utilSample.getJSONObject("sampleInfo").getString("timeStamp")).getTime();
					// Epoch milliseconds are divided by THOUSAND_D and rounded to the nearest
					// whole number.
					sampleTime = Math.round(sampleTime / MetricsRestUtils.THOUSAND_D.doubleValue());
					JSONArray viosArray = utilSample.getJSONArray("viosUtil");
					try {
						// retrieveViosMetrics builds its own list and returns it only on success,
						// so a failure leaves no partial records for this sample.
						retList.addAll(retrieveViosMetrics(viosArray, utilInfo, sampleTime, frequency, uuid));
					} catch (JSONException e) {
						LOGGER.error("Performance : VIOS processed metrics Json is not proper. Continue with the next util sample " + e);
					}
				}
			}

		} catch (JSONException e) {
			LOGGER.error("Performance : Error sending the PCM VIOS Metrics" + e);

		}
		return retList;
	}

	/**
	 * Returns an empty list for a null or empty array. Any JSONException from one VIOS escapes, so
	 * none of the sample's VIOS records are returned.
	 */
	static List<JSONObject> retrieveViosMetrics(JSONArray viosArray, JSONObject utilInfo, long sampleTime, String frequency, String uuid) {
		List<JSONObject> retList = new ArrayList<>();
		if (viosArray == null || viosArray.length() == 0) {
			return retList;
		}
		for (int k = 0; k < viosArray.length(); k++) {
			JSONObject vios = viosArray.getJSONObject(k);
			JSONObject retObj = new JSONObject();
			retObj.put("sysName", utilInfo.getString("name"));
			retObj.put("sysUuid", utilInfo.getString("uuid"));
			retObj.put("sysMtms", utilInfo.getString("mtms"));
			retObj.put("timeStamp", sampleTime);
			retObj.put("sampleType", "VirtualIOServer");
			retObj.put("name", vios.getString("name"));
			retObj.put("id", vios.get("id"));
			retObj.put("uuid", vios.getString("uuid"));
			retObj.put("frequency", frequency);
			retObj.put("consoleMTMS", uuid);
			retObj.put("state", vios.getString("state"));
			retObj.put("utilizedProcUnits", vios.getJSONObject("processor").getJSONArray("utilizedProcUnits").getDouble(0));
			// poolId decides whether both poolId and procMode are written. mode itself is read
			// without its own presence check.
			if (vios.getJSONObject("processor").has("poolId")) {
				retObj.put("poolId", vios.getJSONObject("processor").getInt("poolId"));
				retObj.put("procMode", vios.getJSONObject("processor").getString("mode"));
			}
			if (vios.getJSONObject("processor").has("currentVirtualProcessors")) {
				retObj.put("currentVirtualProcessors", vios.getJSONObject("processor").getJSONArray("currentVirtualProcessors").getInt(0));
			}
			retObj.put("entitledProcUnits", vios.getJSONObject("processor").getJSONArray("entitledProcUnits").getDouble(0));
			// The first memory value is multiplied by KEY_1024 twice before storing. assignedMem
			// below is scaled the same way.
			retObj.put("utilizedMem", vios.getJSONObject("memory").getJSONArray("utilizedMem").getLong(0) * MetricsRestUtils.KEY_1024 * MetricsRestUtils.KEY_1024);
			retObj.put("assignedMem", vios.getJSONObject("memory").getJSONArray("assignedMem").getLong(0) * MetricsRestUtils.KEY_1024 * MetricsRestUtils.KEY_1024);
			// Fresh beans for each VIOS keep totals from carrying over between VIOSes in the same
			// sample.
			StorageDataBean storageData = new StorageDataBean();

			NetworkDataBean networkData = new NetworkDataBean();

			if (vios.has("network")) {
				LOGGER.info("Performance : Retrieve VIOS generic network adapter metrics");
				MetricsRestUtils.retrieveViosGenericNetworkAdaptMetrics(vios, networkData, retObj, true);
				LOGGER.info("Performance : Retrieve VIOS SRIOV log port metrics");
				// Retrieve SRIOV logical port metrics under the VIOS level
				MetricsRestUtils.retrieveViosSriovMetrics(vios, networkData, retObj);

				// Retrieve the SEAEtherPort and virtualEthPort metrics
				retrieveSharedAdapters(vios, retObj);

				retrieveVirtualEthAdapters(vios, retObj);

				// These totals are read from networkData after the helpers above have run.
				// Converting through BigDecimal of the string form truncates toward zero, so
				// 1234.9 becomes 1234, and a string such as 1.0E10 becomes 10000000000.
				retObj.put("transferredBytes", new BigDecimal(networkData.getTransferedNetworkBytes().toString()).longValue());

				retObj.put("sentBytes", new BigDecimal(networkData.getSentNetworkBytes().toString()).longValue());

				retObj.put("receivedBytes", new BigDecimal(networkData.getReceivedNetworkBytes().toString()).longValue());

				retObj.put("sentPackets", new BigDecimal(networkData.getSentNetworkPackets().toString()).longValue());

				retObj.put("receivedPackets", new BigDecimal(networkData.getReceivedNetworkPackets().toString()).longValue());

			}

			if (vios.has("storage")) {
				// the storage metrics are at the vios level
				LOGGER.info("Performance : Retrieeve VIOS Storage metrics");
				// Storage totals are read from storageData after this call and converted to whole
				// numbers the same way as the network totals.
				MetricsRestUtils.retrieveSystemStorageMetrics(vios, storageData, retObj);
				retObj.put("transmittedBytes", new BigDecimal(storageData.getTransmittedStorageBytes().toString()).longValue());
				retObj.put("readBytes", new BigDecimal(storageData.getReadStorageBytes().toString()).longValue());
				retObj.put("writeBytes", new BigDecimal(storageData.getWriteStorageBytes().toString()).longValue());
				retObj.put("numOfReads", new BigDecimal(storageData.getNumOfReads().toString()).longValue());
				retObj.put("numOfWrites", new BigDecimal(storageData.getNumOfWrites().toString()).longValue());
			}
			retList.add(retObj);
		}
		return retList;
	}

	/**
	 * optJSONObject gives null when network is missing or not an object, and then nothing is
	 * written. An adapter that fails is logged and skipped. sharedAdapters is written whenever the
	 * input has the list, even if the result is empty. bridgedAdapters is copied as its raw JSON
	 * value.
	 */
	static void retrieveSharedAdapters(JSONObject vios, JSONObject retObj) {
		JSONObject viosNetwork = vios.optJSONObject("network");
		if ((viosNetwork != null) && viosNetwork.has("sharedAdapters")) {
			JSONArray seas = viosNetwork.getJSONArray("sharedAdapters");
			JSONArray retSEAs = new JSONArray();
			for (int p = 0; p < seas.length(); p++) {
				try {
					JSONObject adapt = seas.getJSONObject(p);
					JSONObject sea = new JSONObject();
					sea.put("id", adapt.getString("id"));
					sea.put("type", adapt.getString("type"));
					sea.put("physicalLocation", adapt.getString("physicalLocation"));
					sea.put("bridgedAdapters", adapt.get("bridgedAdapters"));

					MetricsRestUtils.extractEthMetrics(sea, adapt);
					retSEAs.put(sea);
				} catch (JSONException e) {
					LOGGER.error("Performance : VIOS SEA metrics is not correct. Continue with the next network adapter " + e);
				}
			}
			retObj.put("sharedAdapters", retSEAs);
		}

	}

	/**
	 * Every field read here is required per adapter. A missing vlanId, vswitchId, isPortVlanId or
	 * physicalLocation drops just that adapter. virtualEthernetAdapters is written whenever the
	 * input has the list, even if the result is empty.
	 */
	static void retrieveVirtualEthAdapters(JSONObject vios, JSONObject retObj) {
		JSONObject viosNetwork = vios.optJSONObject("network");
		if ((viosNetwork != null) && viosNetwork.has("virtualEthernetAdapters")) {
			JSONArray vEths = viosNetwork.getJSONArray("virtualEthernetAdapters");
			JSONArray retvEths = new JSONArray();
			for (int p = 0; p < vEths.length(); p++) {
				try {
					JSONObject adapt = vEths.getJSONObject(p);
					JSONObject vEth = new JSONObject();
					vEth.put("physicalLocation", adapt.getString("physicalLocation"));
					vEth.put("vlanId", adapt.getInt("vlanId"));
					vEth.put("vswitchId", adapt.getInt("vswitchId"));
					vEth.put("isPortVlanId", adapt.getBoolean("isPortVlanId"));

					MetricsRestUtils.extractEthMetrics(vEth, adapt);
					retvEths.put(vEth);
				} catch (JSONException e) {
					LOGGER.error("Performance : VIOS Eth metrics is not correct. Continue with the next network adapter " + e);
				}
			}
			retObj.put("virtualEthernetAdapters", retvEths);
		}
	}
}
