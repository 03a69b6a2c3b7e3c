/*
 * Turns performance-monitoring data for managed systems into flat JSON records. Preferences come
 * from a REST feed, while utilization and energy samples come from a processed JSON string. For
 * each usable sample, one record is built with system identity, time, processor, memory, IO, pool
 * or power values. IO totals for a sample are summed into shared storage and network accumulators
 * before being copied out. Bad samples are logged and skipped where possible.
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
import org.springframework.web.client.RestClientException;

import rest.model.Entry;
import rest.model.Feed;
import rest.model.ManagedSystemPcmPreference;

/**
 * Utility class to process ManagedSystem and ManagedSystemEnergy metrics
 */
public class ManagedSystemMetricsRetriever {

  private static final Logger LOGGER = LoggerFactory.getLogger(ManagedSystemMetricsRetriever.class.getName());

  private ManagedSystemMetricsRetriever() {
  }

  /**
   * Returns an empty list rather than null when the request fails, the feed is absent or has no
   * entries. Otherwise it joins the managed-system preference lists of every entry, in feed order.
   */
  static List<ManagedSystemPcmPreference> getMSPreferenceList(final String hmcHostName, final String sessionID) {
    List<ManagedSystemPcmPreference> list = new ArrayList<>();
    String url = "https://" + hmcHostName + ":13443/rest/api/pcm/preferences";
    Feed feed = null;
    // A RestClientException is logged and swallowed, so feed stays null and the method falls
    // through to returning the empty list.
    try {
      feed = MetricsRestUtils.getUrlResponseAsFeed(url, sessionID);
    } catch (RestClientException e) {
      LOGGER.error("Performance : Error while retrieving preferences of Managed System " + e);
    }
    List<Entry> entryList = null;
    if (feed != null) {
      entryList = feed.getEntry();
    }
    if (entryList != null && !entryList.isEmpty()) {
      for (Entry entry : entryList) {
        // Entries whose preference list is null are skipped rather than adding nothing via addAll.
        if (entry.getContent().getManagementConsolePcmPreference().getManagedSystemPcmPreferences() != null) {
          list.addAll(entry.getContent().getManagementConsolePcmPreference().getManagedSystemPcmPreferences());
        }
      }
    }
    return list;
  }

  /**
   * Builds one "ManagedSystem" record per sample that has sampleInfo and serverUtil.processor.
   * Invalid JSON yields an empty list. A ParseException from a bad timestamp propagates and ends
   * the whole call, while a JSONException ends only the current sample.
   */
  static List<JSONObject> retrieveMSMetricsFromJson(final String jsonFile, final String uuid) throws ParseException {
    List<JSONObject> retList = new ArrayList<>();
    if(!MetricsRestUtils.isValidProcessedMSJson(jsonFile))
      return retList;

    JSONObject msJson = new JSONObject(jsonFile);
    // Frequency is read once for the whole file and stored as a string in every record, e.g. 30
    // becomes "30".
    String frequency = msJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getInt("frequency") + "";
    JSONArray utilSamples = msJson.getJSONObject("systemUtil").getJSONArray("utilSamples");
    for (int n = 0; n < utilSamples.length(); n++) {
      try{
        JSONObject object = utilSamples.getJSONObject(n);
        if(!(object.has("sampleInfo") && object.has("serverUtil") && object.getJSONObject("serverUtil").has("processor") ))
          continue;

        JSONObject retObj = new JSONObject();
        // getTime gives epoch milliseconds, which are divided by THOUSAND_D and rounded to the
        // nearest whole number rather than truncated.
        long sampleTime = MetricsRestUtils.PCM_DATE_FORMAT.parse(object.getJSONObject("sampleInfo").getString("timeStamp")).getTime();
        sampleTime = Math.round(sampleTime / MetricsRestUtils.THOUSAND_D.doubleValue());
        retObj.put("name", msJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getString("name"));
        retObj.put("uuid", msJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getString("uuid"));
        retObj.put("mtms", msJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getString("mtms"));
        retObj.put("timeStamp", sampleTime);
        retObj.put("sampleType", "ManagedSystem");
        retObj.put("frequency", frequency);
        retObj.put("consoleMTMS", uuid);

        JSONObject proc = object.getJSONObject("serverUtil").getJSONObject("processor");
        // Every metric array is read only at index 0, so any further values in these arrays are
        // ignored.
        retObj.put("utilizedProcUnits", proc.getJSONArray("utilizedProcUnits").getDouble(0));
        retObj.put("totalProcUnits", proc.getJSONArray("totalProcUnits").getDouble(0));
        retObj.put("availableProcUnits", proc.getJSONArray("availableProcUnits").getDouble(0));
        retObj.put("configurableProcUnits", proc.getJSONArray("configurableProcUnits").getDouble(0));

        JSONObject mem = object.getJSONObject("serverUtil").getJSONObject("memory");
        // Memory counts are scaled by KEY_1024 twice in long arithmetic, so the stored value is
        // the raw figure times KEY_1024 squared.
        retObj.put("assignedMemToLpars", mem.getJSONArray("assignedMemToLpars").getLong(0) * MetricsRestUtils.KEY_1024 * MetricsRestUtils.KEY_1024);
        retObj.put("totalMem", mem.getJSONArray("totalMem").getLong(0) * MetricsRestUtils.KEY_1024 * MetricsRestUtils.KEY_1024);
        retObj.put("availableMem", mem.getJSONArray("availableMem").getLong(0) * MetricsRestUtils.KEY_1024 * MetricsRestUtils.KEY_1024);
        retObj.put("configurableMem", mem.getJSONArray("configurableMem").getLong(0) * MetricsRestUtils.KEY_1024 * MetricsRestUtils.KEY_1024);

        if (object.has("systemFirmwareUtil")) {
          // The firmware processor value is left out when its first element is JSON null.
          // assignedMem below has no such check, so a null there raises a JSONException and the
          // sample is dropped.
          if(!object.getJSONObject("systemFirmwareUtil").getJSONArray("utilizedProcUnits").isNull(0)) {
            retObj.put("sysFWutilizedProcUnits", object.getJSONObject("systemFirmwareUtil").getJSONArray("utilizedProcUnits").getDouble(0));
          }
          retObj.put("sysFWassignedMem", object.getJSONObject("systemFirmwareUtil").getJSONArray("assignedMem").getLong(0) * MetricsRestUtils.KEY_1024 * MetricsRestUtils.KEY_1024);
        }
        // The IO helper runs when either source of data exists, and it writes the summed network
        // and storage fields into retObj.
        if (object.has("viosUtil") || object.getJSONObject("serverUtil").has("network")) {
          retrieveSystemIOMetrics(object, retObj);
        }
        if (object.getJSONObject("serverUtil").has("sharedProcessorPool")) {
          JSONArray sppArray = object.getJSONObject("serverUtil").getJSONArray("sharedProcessorPool");
          JSONArray retSPPArr = retrieveSPPMetrics(sppArray);
          retObj.put("sharedProcessorPool", retSPPArr);
        }
        if (object.getJSONObject("serverUtil").has("sharedMemoryPool")) {
          JSONArray memPoolArray = object.getJSONObject("serverUtil").getJSONArray("sharedMemoryPool");
          JSONObject memPool = retrieveMemPoolMetrics(memPoolArray);
          retObj.put("sharedMemoryPool", memPool);
        }
        retList.add(retObj);
      }catch(JSONException e){
        LOGGER.error("Performance : ManagedSystem processed metrics Json is not proper. Continue with the next util sample " + e);
      }

    }
    return retList;
  }

  /**
   * Sums network and storage counters over all VIOS entries and the server's SR-IOV and HEA
   * adapters into two accumulator beans. It then writes ten totals into retObject. The totals are
   * written even when no source contributed.
   */
  static void retrieveSystemIOMetrics(final JSONObject object, final JSONObject retObject) {
    LOGGER.info("Performance : Retrieving system IO Metrics");
    JSONArray viosArray = null;
    if (object.has("viosUtil")) {
      viosArray = object.getJSONArray("viosUtil");
    }
    StorageDataBean storageData = new StorageDataBean();
    NetworkDataBean networkData = new NetworkDataBean();

    if (viosArray != null && viosArray.length() != 0) {
      for (int k = 0; k < viosArray.length(); k++) {
        JSONObject vios = viosArray.getJSONObject(k);
        if (vios.has("network")) {
          LOGGER.info("Performance : Retrieving VIOS network metrics for a system");
          // Both helpers add into the same beans across iterations, so the final values are sums
          // over all VIOS rather than the last one.
          MetricsRestUtils.retrieveViosGenericNetworkAdaptMetrics(vios, networkData, null, false);
        }
        if (vios.has("storage")) {
          LOGGER.info("Performance : Retrieving VIOS Storage network for a system");
          MetricsRestUtils.retrieveSystemStorageMetrics(vios, storageData, null);
        }

      }
    }
    if (object.getJSONObject("serverUtil").has("network")) {
      if (object.getJSONObject("serverUtil").getJSONObject("network").has("sriovAdapters")) {
        JSONArray sriovAdapters = object.getJSONObject("serverUtil").getJSONObject("network").getJSONArray("sriovAdapters");
        LOGGER.info("Performance : Retrieving SRIOV Adapter metrics for a system");
        // SR-IOV and HEA adapters share this helper; the final flag is true for SR-IOV and false
        // for HEA, and retObject is passed in as well.
        MetricsRestUtils.retrieveHEAorSRIOVAdapterMetrics(sriovAdapters, networkData, retObject, true);
      }
      if (object.getJSONObject("serverUtil").getJSONObject("network").has("headapters")) {
        JSONArray headapters = object.getJSONObject("serverUtil").getJSONObject("network").getJSONArray("headapters");
        LOGGER.info("Performance : Retrieving HEA adapter metrics for a system");
        MetricsRestUtils.retrieveHEAorSRIOVAdapterMetrics(headapters, networkData, retObject, false);
      }
    }
    // Each total is turned into a string, parsed as BigDecimal and cut to a long, which drops any
    // fraction, e.g. "12.7" becomes 12.
    retObject.put("transferredBytes", new BigDecimal(networkData.getTransferedNetworkBytes().toString()).longValue());
    retObject.put("sentBytes", new BigDecimal(networkData.getSentNetworkBytes().toString()).longValue());
    retObject.put("receivedBytes", new BigDecimal(networkData.getReceivedNetworkBytes().toString()).longValue());
    retObject.put("sentPackets", new BigDecimal(networkData.getSentNetworkPackets().toString()).longValue());
    retObject.put("receivedPackets", new BigDecimal(networkData.getReceivedNetworkPackets().toString()).longValue());
    retObject.put("transmittedBytes", new BigDecimal(storageData.getTransmittedStorageBytes().toString()).longValue());
    retObject.put("readBytes", new BigDecimal(storageData.getReadStorageBytes().toString()).longValue());
    retObject.put("writeBytes", new BigDecimal(storageData.getWriteStorageBytes().toString()).longValue());
    retObject.put("numOfReads", new BigDecimal(storageData.getNumOfReads().toString()).longValue());
    retObject.put("numOfWrites", new BigDecimal(storageData.getNumOfWrites().toString()).longValue());
  }

  /**
   * Builds one "ManagedSystemEnergy" record per sample that has sampleInfo and
   * energyUtil.powerUtil, holding the first power reading. Its try surrounds the whole loop, so a
   * JSONException stops processing and returns the records built so far.
   */
  static List<JSONObject> retrieveMSEnergyMetrics(final String jsonFile, final String uuid) throws ParseException {
    List<JSONObject> retList = new ArrayList<>();
    try {
      // The string is parsed before validation, so unparseable input is caught as a JSONException
      // and yields an empty list.
      JSONObject processedJson = new JSONObject(jsonFile);
      if(!MetricsRestUtils.isValidProcessedMSJson(jsonFile))
        return retList;
      JSONArray utilSamples = processedJson.getJSONObject("systemUtil").getJSONArray("utilSamples");
      String frequency = processedJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getInt("frequency") + "";

      for (int n = 0; n < utilSamples.length(); n++) {
        JSONObject utilSample = utilSamples.getJSONObject(n);
        if (!(utilSample.has("sampleInfo") && utilSample.has("energyUtil")&& utilSample.getJSONObject("energyUtil").has("powerUtil"))) {
          LOGGER.error("Performance : Sample does not have power rating "  + utilSample);
          continue;
        }
        long sampleTime = Math.round(MetricsRestUtils.PCM_DATE_FORMAT.parse(utilSample.getJSONObject("sampleInfo").getString("timeStamp")).getTime() / MetricsRestUtils.THOUSAND_D.doubleValue());
        // A missing powerReading array, or a null at index 0, raises a JSONException that ends the
        // loop.
        Double powerReading = utilSample.getJSONObject("energyUtil").getJSONObject("powerUtil").getJSONArray("powerReading").getDouble(0);
        JSONObject retJsonObj = new JSONObject();
        retJsonObj.put("name", processedJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getString("name"));
        retJsonObj.put("uuid", processedJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getString("uuid"));
        retJsonObj.put("mtms", processedJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getString("mtms"));
        retJsonObj.put("timeStamp", sampleTime);
        retJsonObj.put("sampleType", "ManagedSystemEnergy");
        retJsonObj.put("powerReading", powerReading);
        retJsonObj.put("frequency", frequency);
        retJsonObj.put("consoleMTMS", uuid);
        retList.add(retJsonObj);

      }
    } catch (JSONException e) {
      LOGGER.error("Performance : Error sending the PCM Metrics" + e);
    }
    return retList;
  }

  /**
   * Keeps only pools whose first utilizedProcUnits value is not JSON null. configuredProcUnits is
   * optional and copied only when present. Output order follows input order.
   */
  private static JSONArray retrieveSPPMetrics(JSONArray sppArray) {
    JSONArray retSPPArr = new JSONArray();
    for (int i = 0; i < sppArray.length(); i++) {
      JSONObject spp = sppArray.getJSONObject(i);
      if(!spp.getJSONArray("utilizedProcUnits").isNull(0)) {
        JSONObject retSPPObj = new JSONObject();
        retSPPObj.put("name", spp.getString("name"));
        retSPPObj.put("id", spp.getInt("id"));
        retSPPObj.put("utilizedProcUnits", spp.getJSONArray("utilizedProcUnits").getDouble(0));
        retSPPObj.put("assignedProcUnits", spp.getJSONArray("assignedProcUnits").getDouble(0));
        retSPPObj.put("availableProcUnits", spp.getJSONArray("availableProcUnits").getDouble(0));
        if (spp.has("configuredProcUnits"))
          retSPPObj.put("configuredProcUnits", spp.getJSONArray("configuredProcUnits").getDouble(0));
        retSPPArr.put(retSPPObj);
      }
    }
    return retSPPArr;
  }

  /**
   * Only the first pool in the array is read. An empty array raises a JSONException, which the
   * caller's per-sample catch turns into a skipped sample.
   */
  private static JSONObject retrieveMemPoolMetrics(JSONArray memPoolArray) {
    JSONObject memPool = memPoolArray.getJSONObject(0);
    JSONObject retMemPoolObj = new JSONObject();
    retMemPoolObj.put("totalMem", memPool.getJSONArray("totalMem").getLong(0) * MetricsRestUtils.KEY_1024 * MetricsRestUtils.KEY_1024);
    // assignedMemToLpars is left out when null, but totalMem and assignedMemToSysFirmware are
    // required.
    if(!memPool.getJSONArray("assignedMemToLpars").isNull(0)) {
      retMemPoolObj.put("assignedMemToLpars", memPool.getJSONArray("assignedMemToLpars").getLong(0) * MetricsRestUtils.KEY_1024 * MetricsRestUtils.KEY_1024);
    }
    retMemPoolObj.put("assignedMemToSysFirmware", memPool.getJSONArray("assignedMemToSysFirmware").getLong(0) * MetricsRestUtils.KEY_1024 * MetricsRestUtils.KEY_1024);
    return retMemPoolObj;
  }

}
