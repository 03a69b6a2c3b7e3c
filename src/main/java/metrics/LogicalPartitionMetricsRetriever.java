/*
 * Turns a processed performance JSON document into one flat JSONObject per utilisation sample for
 * a logical partition. retrieveLPARMetricsFromJson validates the text and reads the system fields
 * and frequency. For each sample holding sampleInfo and lparsUtil, it passes the first lparsUtil
 * entry to populateLparComputeMetrics for identity, processor and memory values, then to
 * retrieveLparIOMetrics for network and storage values. The I/O step fills fresh StorageDataBean
 * and NetworkDataBean aggregates through MetricsRestUtils helpers and copies their totals into the
 * same output object, alongside per-adapter arrays. A malformed sample or adapter is logged and
 * skipped rather than ending the whole extraction.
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

// This class extracts the logical partition metrics data.
@SuppressWarnings({"PMD.CollapsibleIfStatements", "PMD.CyclomaticComplexity"})
public class LogicalPartitionMetricsRetriever {
  // Key of the LPAR backed physical memory metric.
  public static final String KEY_LPAR_PHY_MEMORY = "backedPhysicalMem";

  private static final Logger LOGGER =
      LoggerFactory.getLogger(LogicalPartitionMetricsRetriever.class.getName());

  private LogicalPartitionMetricsRetriever() {
    // Private constructor for utility class
  }

  // Returns an empty list when MetricsRestUtils rejects the text, and otherwise one entry per
  // usable sample, in sample order. The uuid argument is stored under consoleMTMS in every entry,
  // and the integer frequency is stored as a string, so 30 becomes "30". A JSON error while
  // reading systemUtil or utilInfo here is outside the loop's catch and escapes to the caller.
  static List<JSONObject> retrieveLPARMetricsFromJson(String jsonFile, String uuid)
      throws ParseException {

    List<JSONObject> retList = new ArrayList<>();

    if (!MetricsRestUtils.isValidProcessedMSJson(jsonFile)) {
      return retList;
    }

    JSONObject lparJson = new JSONObject(jsonFile);
    String frequency = "" + lparJson.getJSONObject("systemUtil").getJSONObject("utilInfo")
        .getInt("frequency");
    JSONArray utilSamples = lparJson.getJSONObject("systemUtil").getJSONArray("utilSamples");

    for (int n = 0; n < utilSamples.length(); n++) {
      try {
        JSONObject utilSample = utilSamples.getJSONObject(n);
        // Samples lacking either key are skipped without logging. Only the first partition in
        // lparsUtil is read, so any further entries are ignored.
        if (utilSample.has("sampleInfo") && utilSample.has("lparsUtil")) {
          JSONObject lparUtil = utilSample.getJSONArray("lparsUtil").getJSONObject(0);
          JSONObject retObj = populateLparComputeMetrics(lparJson, lparUtil, utilSample);
          retObj.put("frequency", frequency);
          retObj.put("consoleMTMS", uuid);
          retrieveLparIOMetrics(lparUtil, retObj);
          retList.add(retObj);
        }
      } catch (JSONException | ParseException e) {
        // Only the current sample is discarded. A sample that fails partway contributes nothing,
        // because retObj is added to the list only after every step succeeds.
        LOGGER.error("Performance : Error populating LPAR metrics. "
            + "Proceed with the next LPAR util sample " + e);
      }
    }

    return retList;
  }

  private static JSONObject populateLparComputeMetrics(JSONObject lparJson, JSONObject lparUtil,
      JSONObject utilSample) throws ParseException {
    // Math.round on the double quotient gives a long, so a fractional second is rounded to the
    // nearest whole second rather than truncated. Name, id, uuid and state below use strict
    // getters, so a missing one throws and the caller drops the sample; osType, processor and
    // memory are optional.
    JSONObject retObj = new JSONObject();

    // convert PCM date format to epoch time of that sample.
    long sampleTime =
        MetricsRestUtils.PCM_DATE_FORMAT.parse(utilSample.getJSONObject("sampleInfo")
            .getString("timeStamp")).getTime();
    // converting milliseconds to seconds
    sampleTime = Math.round(sampleTime / MetricsRestUtils.THOUSAND_D.doubleValue());

    // Populate fields for computing metrics
    retObj.put("sysName",
        lparJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getString("name"));
    retObj.put("sysMtms",
        lparJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getString("mtms"));
    retObj.put("sysUuid",
        lparJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getString("uuid"));
    retObj.put("name", lparUtil.getString("name"));
    // get keeps id in whatever JSON type the source uses instead of forcing a string or number.
    retObj.put("id", lparUtil.get("id"));
    retObj.put("uuid", lparUtil.getString("uuid"));
    retObj.put("timeStamp", sampleTime);
    // Marks the sample as a logical partition sample
    retObj.put("sampleType", "LogicalPartition");
    retObj.put("state", lparUtil.getString("state"));
    if (lparUtil.has("osType")) {
      retObj.put("osType", lparUtil.getString("osType"));
    }

    // Each processor and memory metric is an array, of which only element 0 is read.
    if (lparUtil.has("processor")
        && lparUtil.getJSONObject("processor").has("utilizedProcUnits")) {
      JSONObject proc = lparUtil.getJSONObject("processor");
      retObj.put("utilizedProcUnits", proc.getJSONArray("utilizedProcUnits").getDouble(0));
      // When poolId is present, mode must also be present or the whole sample fails.
      if (proc.has("poolId")) {
        retObj.put("poolId", proc.getInt("poolId"));
        retObj.put("procMode", proc.getString("mode"));
      }
      // Unlike poolId and currentVirtualProcessors, entitledProcUnits is required once
      // utilizedProcUnits exists.
      retObj.put("entitledProcUnits", proc.getJSONArray("entitledProcUnits").getDouble(0));
      if (proc.has("currentVirtualProcessors")) {
        retObj.put("currentVirtualProcessors",
            proc.getJSONArray("currentVirtualProcessors").getInt(0));
      }
    }

    if (lparUtil.has("memory") && lparUtil.getJSONObject("memory").has("backedPhysicalMem")) {
      JSONObject mem = lparUtil.getJSONObject("memory");
      // The first value is multiplied by KEY_1024 twice, and the product is a long.
      retObj.put("backedPhysicalMem",
          mem.getJSONArray("backedPhysicalMem").getLong(0) * MetricsRestUtils.KEY_1024
              * MetricsRestUtils.KEY_1024);
      // A memory poolId marks shared memory; its absence marks dedicated memory.
      if (mem.has("poolId")) {
        retObj.put("memMode", "shared");
      } else {
        retObj.put("memMode", "ded");
      }
    }

    return retObj;
  }

  // New beans are made for each sample, so totals never carry over from one sample to the next.
  // Totals are written only when the network or storage block exists.
  private static void retrieveLparIOMetrics(JSONObject lparUtil, JSONObject retObj) {
    StorageDataBean storageData = new StorageDataBean();
    NetworkDataBean networkData = new NetworkDataBean();

    if (lparUtil.has("network")) {
      retrieveLparNetworkMetrics(lparUtil, networkData, retObj);
      retObj.put("transferredBytes",
          (new BigDecimal(networkData.getTransferedNetworkBytes().toString()).longValue()));
      retObj.put("sentBytes",
          (new BigDecimal(networkData.getSentNetworkBytes().toString()).longValue()));
      retObj.put("receivedBytes",
          (new BigDecimal(networkData.getReceivedNetworkBytes().toString()).longValue()));
      retObj.put("sentPackets",
          (new BigDecimal(networkData.getSentNetworkPackets().toString()).longValue()));
      retObj.put("receivedPackets",
          (new BigDecimal(networkData.getReceivedNetworkPackets().toString()).longValue()));
    }

    if (lparUtil.has("storage")) {
      retrieveLparStorageMetrics(lparUtil, storageData, retObj);
      retObj.put("transmittedBytes",
          (new BigDecimal(storageData.getTransmittedStorageBytes().toString()).longValue()));
      retObj.put("readBytes",
          (new BigDecimal(storageData.getReadStorageBytes().toString()).longValue()));
      retObj.put("writeBytes",
          (new BigDecimal(storageData.getWriteStorageBytes().toString()).longValue()));
      retObj.put("numOfReads",
          (new BigDecimal(storageData.getNumOfReads().toString()).longValue()));
      retObj.put("numOfWrites",
          (new BigDecimal(storageData.getNumOfWrites().toString()).longValue()));
    }
  }

  // Virtual Ethernet adapters and SR-IOV logical ports are both passed to extractNetworkData with
  // the same networkData, so whatever it gathers covers both kinds.
  private static void retrieveLparNetworkMetrics(JSONObject lparUtil, NetworkDataBean networkData,
      JSONObject retObj) {

    JSONObject lparNetwork = lparUtil.getJSONObject("network");
    if (lparNetwork == null) {
      return;
    }

    if (lparNetwork.has("virtualEthernetAdapters")) {
      JSONArray networkAdapters = lparNetwork.getJSONArray("virtualEthernetAdapters");
      JSONArray vEths = new JSONArray();

      for (int p = 0; p < networkAdapters.length(); p++) {
        try {
          JSONObject adapt = networkAdapters.getJSONObject(p);
          // The adapter is passed to extractNetworkData before its required fields are read. An
          // adapter that then fails with a JSONException has still reached networkData, though it
          // is left out of vEths.
          MetricsRestUtils.extractNetworkData(networkData, adapt);
          JSONObject vEth = new JSONObject();
          vEth.put("physicalLocation", adapt.getString("physicalLocation"));
          vEth.put("vlanId", adapt.getInt("vlanId"));
          vEth.put("vswitchId", adapt.getInt("vswitchId"));
          vEth.put("isPortVlanId", adapt.getBoolean("isPortVlanId"));
          if (adapt.has("viosId")) {
            vEth.put("viosId", adapt.getInt("viosId"));
          }
          if (adapt.has("sharedEthernetAdapterId")) {
            vEth.put("sharedEthernetAdapterId", adapt.getString("sharedEthernetAdapterId"));
          }
          MetricsRestUtils.extractEthMetrics(vEth, adapt);
          vEths.put(vEth);
        } catch (JSONException e) {
          LOGGER.error("Performance : Error while processing LPAR network metrics. "
              + "Continue with the next virtual adapter " + e);
        }
      }
      // The array is written whenever the source key exists, even if every adapter failed, giving
      // an empty list.
      retObj.put("virtualEthernetAdapters", vEths);
    }

    if (lparNetwork.has("sriovLogicalPorts")) {
      JSONArray networkAdapters = lparNetwork.getJSONArray("sriovLogicalPorts");
      JSONArray sriovAdapts = new JSONArray();

      for (int p = 0; p < networkAdapters.length(); p++) {
        try {
          JSONObject adapt = networkAdapters.getJSONObject(p);
          MetricsRestUtils.extractNetworkData(networkData, adapt);
          JSONObject sriovAdapt = new JSONObject();
          sriovAdapt.put("drcIndex", adapt.getString("drcIndex"));
          sriovAdapt.put("physicalLocation", adapt.getString("physicalLocation"));
          sriovAdapt.put("physicalDrcIndex", adapt.getString("physicalDrcIndex"));
          sriovAdapt.put("physicalPortId", adapt.getLong("physicalPortId"));
          MetricsRestUtils.extractEthMetrics(sriovAdapt, adapt);
          sriovAdapts.put(sriovAdapt);
        } catch (JSONException e) {
          LOGGER.error("Performance : Error while processing LPAR sriov log port metrics. "
              + "Continue with the next sriov adapter " + e);
        }
      }
      retObj.put("sriovLogicalPorts", sriovAdapts);
    }

  }

  // Package-private, unlike the network counterpart. For each adapter list,
  // populateStorageAttributes receives the whole array before the per-adapter loop, including
  // adapters later skipped for missing fields.
  static void retrieveLparStorageMetrics(JSONObject lparUtil, StorageDataBean storageData,
      JSONObject retObj) {

    JSONObject lparStorage = lparUtil.getJSONObject("storage");
    if (lparStorage == null) {
      return;
    }

    if (lparStorage.has("genericVirtualAdapters")) {
      JSONArray storageAdapters = lparStorage.getJSONArray("genericVirtualAdapters");
      MetricsRestUtils.populateStorageAttributes(storageAdapters, storageData);
      JSONArray retAdapts = new JSONArray();
      for (int p = 0; p < storageAdapters.length(); p++) {
        JSONObject retAdapt = new JSONObject();
        try {
          JSONObject adapt = storageAdapters.getJSONObject(p);
          if (adapt.has("id")) {
            retAdapt.put("id", adapt.getString("id"));
          }
          // Generic virtual adapters require type; the Fibre Channel loop below does not read it.
          retAdapt.put("type", adapt.getString("type"));
          retAdapt.put("viosId", adapt.getInt("viosId"));
          retAdapt.put("physicalLocation", adapt.getString("physicalLocation"));
          MetricsRestUtils.extractStorageMetrics(retAdapt, adapt);
          retAdapts.put(retAdapt);
        } catch (JSONException e) {
          LOGGER.error("Performance : Storage metrics is not correct."
              + " Contine processing other storage adapters " + e);
        }
      }
      // Generic virtual adapters are written under virtualSCSIAdapters, not under their source
      // key.
      retObj.put("virtualSCSIAdapters", retAdapts);
    }

    if (lparStorage.has("virtualFiberChannelAdapters")) {
      JSONArray storageAdapters = lparStorage.getJSONArray("virtualFiberChannelAdapters");
      MetricsRestUtils.populateStorageAttributes(storageAdapters, storageData);
      JSONArray retAdapts = new JSONArray();
      for (int p = 0; p < storageAdapters.length(); p++) {
        JSONObject retAdapt = new JSONObject();
        try {
          JSONObject adapt = storageAdapters.getJSONObject(p);
          if (adapt.has("id")) {
            retAdapt.put("id", adapt.getString("id"));
          }
          retAdapt.put("viosId", adapt.getInt("viosId"));
          retAdapt.put("physicalLocation", adapt.getString("physicalLocation"));
          MetricsRestUtils.extractStorageMetrics(retAdapt, adapt);
          retAdapts.put(retAdapt);
        } catch (JSONException e) {
          LOGGER.error("Performance : Storage metrics is not correct."
              + " Contine processing other storage adapters " + e);
        }
      }
      retObj.put("virtualFiberChannelAdapters", retAdapts);
    }


  }
}
