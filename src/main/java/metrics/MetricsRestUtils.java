/*
 * Fetches performance metrics over HTTPS as Atom feeds or JSON text, and turns parsed metric JSON
 * into per-adapter summaries and running totals. The fetch path starts in
 * fetchAggregatedMetricsXML or fetchProcessedMetricsXML, which build a query URL with a time
 * window. It then goes through getUrlResponse, which sends a GET with the session header on one
 * lazily built RestTemplate shared by all calls. The extraction helpers take the first element of
 * each counter array in an adapter object, copy it into an output JSON object and add it into a
 * StorageDataBean or NetworkDataBean owned by the caller, so several calls can add into the same
 * bean. A malformed adapter inside a loop is logged and skipped, and the other adapters still
 * count.
 */
package metrics;

import app.Application;

import http.HttpUtils;
import http.SimpleXmlHttpMessageConverter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import rest.model.Feed;
import rest.model.ManagedNodeSSPPreferences;
import rest.model.ManagedSystemPcmPreference;
import rest.model.ManagementConsoleSSPPreference;

public class MetricsRestUtils {

    /**
     * Query parameter names for the sample window; every metrics URL sends both, StartTS first.
     */
    private static final String	END_TS						= "EndTS";
    private static final String	START_TS					= "StartTS";

    /**
     * Port and path segment placed between the host name and the resource name, so every metrics
     * URL goes to port 13443 under rest/api/pcm.
     */
    private static final String	KEY_REST_API_PCM			= ":13443/rest/api/pcm/";

    private static final String	HTTPS						= "https://";
    /**
     * Name of the request header that carries the session ID on every GET sent by getUrlResponse.
     */
    public static final String	API_KEY						= "X-API-Session";

    private static final Logger	LOGGER						= LoggerFactory.getLogger(MetricsRestUtils.class.getName());
    /**
     * Renders both window bounds with a numeric zone offset such as +0100, whose '+' must reach
     * the server as a literal sign (see getUrlResponse). The one instance is shared by every URL
     * built here.
     */
    public static final SimpleDateFormat	PCM_DATE_FORMAT				= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static final String	KEY_SYS_UTIL				= "systemUtil";
    public static final String	KEY_UTIL_INFO				= "utilInfo";
    public static final String	KEY_NAME					= "name";
    public static final String	KEY_UUID					= "uuid";
    public static final String	KEY_ID						= "id";
    public static final String	KEY_MTMS					= "mtms";
    public static final String	KEY_UTIL_SAMPLES			= "utilSamples";

    public static final String	KEY_SERVER_UTIL				= "serverUtil";
    public static final String	KEY_VIOS_UTIL				= "viosUtil";
    public static final String	KEY_LPARS_UTIL				= "lparsUtil";

    public static final String	KEY_NODE_UTIL				= "nodeUtil";
    public static final String	KEY_TIER_UTIL				= "tierUtil";
    public static final String	KEY_SSP_UTIL				= "sspUtil";
    public static final String	KEY_POOL_UTIL				= "poolUtil";

    public static final String	KEY_ENERGY_UTIL				= "energyUtil";

    public static final String	KEY_POWER_UTIL				= "powerUtil";
    public static final String	KEY_SRIOV_ADAPTERS			= "sriovAdapters";
    public static final String	KEY_HEADAPTERS				= "headapters";
    public static final String	KEY_SEA_ADAPTS				= "sharedAdapters";
    public static final String	KEY_BRIDGE_ADAPTS			= "bridgedAdapters";
    public static final String	KEY_POWER_READING			= "powerReading";
    public static final String	KEY_PROCESSOR				= "processor";
    public static final String	KEY_MEMORY					= "memory";
    public static final String	KEY_NETWORK					= "network";
    public static final String	KEY_STORAGE					= "storage";
    public static final String	KEY_SHARED_MEM_POOL			= "sharedMemoryPool";

    public static final String	KEY_UTILIZED_PROC_UNITS		= "utilizedProcUnits";
    public static final String	KEY_TOTAL_PROC_UNITS		= "totalProcUnits";
    public static final String	KEY_AVAILABLE_PROC_UNITS	= "availableProcUnits";
    public static final String	KEY_ASSIGNED_PROC_UNITS		= "assignedProcUnits";
    public static final String	KEY_CONFIGURABLE_PROC_UNITS	= "configurableProcUnits";
    public static final String	KEY_CONFIGURED_PROC_UNITS	= "configuredProcUnits";
    public static final String	KEY_ASSIGNED_LPAR_MEMORY	= "assignedMemToLpars";
    public static final String	KEY_TOTAL_MEM				= "totalMem";
    public static final String	KEY_AVAILABLE_MEM			= "availableMem";
    public static final String	KEY_CONFIGURABLE_MEM		= "configurableMem";
    public static final String	KEY_UTILIZED_MEM			= "utilizedMem";

    public static final String	KEY_SAMPLE_INFO				= "sampleInfo";
    public static final String	KEY_TIME_STAMP				= "timeStamp";
    public static final String	KEY_SAMPLE_TYPE				= "sampleType";
    public static final String	KEY_FREQUENCY				= "frequency";
    public static final String	KEY_CONSOLE_MTMS			= "consoleMTMS";

    public static final String	KEY_SYS_FW_UTIL				= "systemFirmwareUtil";
    public static final String	KEY_SYS_FW_UTIL_PROC_UNITS	= "sysFWutilizedProcUnits";
    public static final String	KEY_SYS_FW_ASSIGNED_MEM		= "sysFWassignedMem";
    public static final String	KEY_ASSIGNED_MEM			= "assignedMem";

    public static final String	KEY_STATE					= "state";
    public static final String	KEY_TYPE					= "type";
    public static final String	KEY_TYPE_PHYSICAL			= "physical";

    public static final String	KEY_MODE					= "mode";
    public static final String	KEY_LPAR_PROC_MODE			= "procMode";
    public static final String	KEY_LPAR_MEM_MODE			= "memMode";
    public static final String	KEY_LPAR_MEM_SHARED			= "shared";
    public static final String	KEY_LPAR_MEM_DED			= "ded";

    public static final String	KEY_ENTITLED_PROC_UNITS		= "entitledProcUnits";
    public static final String	KEY_CURR_VIRTUAL_PROCS		= "currentVirtualProcessors";
    public static final String	KEY_OS_TYPE					= "osType";

    public static final String	KEY_PHYSICAL_LOC			= "physicalLocation";
    public static final String	KEY_VLAN_ID					= "vlanId";
    public static final String	KEY_VSWITCH_ID				= "vswitchId";
    public static final String	KEY_IS_PVID					= "isPortVlanId";
    public static final String	KEY_VIOS_ID					= "viosId";
    public static final String	KEY_DRC_INDEX				= "drcIndex";
    public static final String	KEY_PHYS_PORT_DRC_INDEX	    = "physicalDrcIndex";
    public static final String	KEY_PHYS_PORT_ID			= "physicalPortId";
    public static final String	KEY_VETH_ADAPTERS			= "virtualEthernetAdapters";
    public static final String	KEY_SEA_ID					= "sharedEthernetAdapterId";
    public static final String	KEY_SRIOV_LOG_PORTS			= "sriovLogicalPorts";

    public static final String	KEY_GEN_VIRTUAL_ADAPTS		= "genericVirtualAdapters";
    public static final String	KEY_VSCSI_ADAPTS			= "virtualSCSIAdapters";
    public static final String	KEY_VFC_ADAPTS				= "virtualFiberChannelAdapters";
    public static final String	KEY_SRIOV_PORTS				= "sriovPorts";
    public static final String	KEY_HEA_PORTS				= "heaPorts";
    public static final String	KEY_PHYS_PORTS				= "physicalPorts";
    public static final String	KEY_GEN_ADAPTS				= "genericAdapters";
    public static final String	KEY_GEN_PHYS_ADAPTS			= "genericPhysicalAdapters";
    public static final String	KEY_FC_ADPTS				= "fiberChannelAdapters";
    public static final String	KEY_ASSIGNED_MEM_TO_SYS_FW	= "assignedMemToSysFirmware";

    public static final String	KEY_TRANSMITTED_BYTES		= "transmittedBytes";
    public static final String	KEY_READ_BYTES				= "readBytes";
    public static final String	KEY_WRITE_BYTES				= "writeBytes";
    public static final String	KEY_NUM_OF_READS			= "numOfReads";
    public static final String	KEY_NUM_OF_WRITES			= "numOfWrites";

    public static final String	KEY_TRANSFERRED_BYTES		= "transferredBytes";
    public static final String	KEY_SENT_BYTES				= "sentBytes";
    public static final String	KEY_SENT_PACKETS			= "sentPackets";
    public static final String	KEY_RECEIVED_BYTES			= "receivedBytes";
    public static final String	KEY_RECEIVED_PACKETS		= "receivedPackets";

    /**
     * Numeric constants exposed for callers; nothing in this class reads them.
     */
    public static final Double	THOUSAND_D					= 1000.0;
    public static final int		KEY_1024					= 1024;

    public static final String	KEY_SPP						= "sharedProcessorPool";
    public static final String	KEY_MANAGED_SYSTEM			= "ManagedSystem";
    public static final String	KEY_LOGICAL_PARTITION		= "LogicalPartition";
    public static final String	KEY_SSP						= "SharedStoragePool";
    public static final String	KEY_VIRTUAL_IO_SERVER		= "VirtualIOServer";
    public static final String	KEY_ENERGY					= "Energy";

    public static final String	KEY_MS_ENERGY				= "ManagedSystemEnergy";
    public static final String	KEY_SYS_NAME				= "sysName";
    public static final String	KEY_SYS_MTMS				= "sysMtms";
    public static final String	KEY_SYS_UUID				= "sysUuid";

    public static final String	KEY_HEA						= "hea";
    public static final String	KEY_SRIOV					= "sriov";

    public static final String	KEY_POOL_ID					= "poolId";
    public static final String	KEY_CLUSTER_NAME			= "clusterName";
    public static final String	KEY_CLUSTER_ID				= "clusterId";
    public static final String	KEY_CLUSTER_UUID			= "clusterUuid";
    public static final String	KEY_AGGREGATION_ENABLED		= "aggregationEnabled";
    public static final String	KEY_ENERGY_MONITORING_ENABLED	= "energyMonitorEnabled";
    public static final String	KEY_MS_PREFERENCES			= "managedSystemPreferences";
    public static final String	KEY_SSP_PREFERENCES			= "sspPreferences";

    public static final String	KEY_PROCESSED_METRICS		= "ProcessedMetrics";
    public static final String	KEY_AGGREGATED_METRICS		= "AggregatedMetrics";
    public static final String	KEY_IS_BLACKLISTED			= "isBlackListed";

    /**
     * Shared client, created on the first getPCMRestTemplate call and reused after that; it stays
     * null until a request is made.
     */
    private static RestTemplate restTemplate = null;

    /**
     * Private constructor: the class holds only static helpers and constants and is never
     * instantiated.
     */
    private MetricsRestUtils() {

    }

    /**
     * Builds the client once and then returns the same instance, so converter and connection
     * settings are fixed after the first request.
     */
    static RestTemplate getPCMRestTemplate() {
        if (restTemplate == null) {
            MappingJackson2HttpMessageConverter customJackson = new MappingJackson2HttpMessageConverter();
            // Lets Jackson decode the vendor-specific JSON media type as well as plain
            // application/json; without the extra type such responses would find no matching
            // converter.
            customJackson.setSupportedMediaTypes(Arrays.asList(MediaType.valueOf("application/json"), MediaType.valueOf("application/vnd.ibm.powervm.pcm.json")));
            restTemplate = new RestTemplate();
            // Both converters are appended after RestTemplate's defaults, so a default converter
            // that accepts the response type, such as the String converter used by
            // getUrlResponseAsJson, is tried before these.
            restTemplate.getMessageConverters().add(new SimpleXmlHttpMessageConverter());
            restTemplate.getMessageConverters().add(customJackson);
            // Requests go through the HTTP client supplied by HttpUtils.getInboundHttpClient, so
            // its connection and TLS settings apply to every metrics call.
            restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(HttpUtils.getInboundHttpClient()));
        }
        return restTemplate;
    }

    /**
     * Every request carries the session ID as the X-API-Session header.
     */
    static HttpHeaders createHttpHeaders(String sessionID) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(MetricsRestUtils.API_KEY, sessionID);
        headers.setAccept(Arrays.asList(MediaType.valueOf("application/atom+xml"), MediaType.valueOf("application/vnd.ibm.powervm.uom+xml"), MediaType.valueOf("*/*")));
        return headers;
    }

    /**
     * Builds the AggregatedMetrics URL for one resource and uuid and returns the parsed Feed.
     * RestClientException from the GET passes through to the caller.
     */
    static Feed fetchAggregatedMetricsXML(String hostName, String resource, String uuid, String type, Date previousTime, Date currTime, String sessionID) throws RestClientException {
        Date prevSampleTime = previousTime;
        // With no previous sample time the window collapses to one instant, StartTS equal to
        // EndTS, instead of failing on a null date.
        if (prevSampleTime == null) {
            prevSampleTime = currTime;
        }
        String url;
        // A null type leaves the Type parameter out of the query. A non-null type such as "x"
        // gives a query of the form ?Type=x&StartTS=...&EndTS=...; the type is appended without
        // URL encoding.
        if (type == null) {
            url = HTTPS + hostName + MetricsRestUtils.KEY_REST_API_PCM + resource + '/' + uuid + '/' + MetricsRestUtils.KEY_AGGREGATED_METRICS + '?' + START_TS + '=' + PCM_DATE_FORMAT.format(prevSampleTime) + '&' + END_TS + '=' + PCM_DATE_FORMAT.format(currTime);
        } else {
            url = HTTPS + hostName + MetricsRestUtils.KEY_REST_API_PCM + resource + '/' + uuid + '/' + MetricsRestUtils.KEY_AGGREGATED_METRICS + '?' + "Type" + '=' + type + '&' + START_TS + '=' + PCM_DATE_FORMAT.format(prevSampleTime) + '&' + END_TS + '=' + PCM_DATE_FORMAT.format(currTime);            
        }
        return getUrlResponseAsFeed(url, sessionID);
    }

    /**
     * Same as fetchAggregatedMetricsXML except that the path segment is ProcessedMetrics; the time
     * window and the Type parameter work the same way.
     */
    static Feed fetchProcessedMetricsXML(String hostName, String resource, String uuid, String type, Date previousTime, Date currTime, String sessionID) throws RestClientException {
        Date prevSampleTime = previousTime;
        // A null previous time makes StartTS equal to currTime, giving a single-instant window.
        if (prevSampleTime == null) {
            prevSampleTime = currTime;
        }
        String url;
        if (type == null) {
            url = HTTPS + hostName + MetricsRestUtils.KEY_REST_API_PCM + resource + '/' + uuid + '/' + MetricsRestUtils.KEY_PROCESSED_METRICS + '?' + START_TS + '=' + PCM_DATE_FORMAT.format(prevSampleTime) + '&' + END_TS + '=' + PCM_DATE_FORMAT.format(currTime);
        } else {
            url = HTTPS + hostName + MetricsRestUtils.KEY_REST_API_PCM + resource + '/' + uuid + '/' + MetricsRestUtils.KEY_PROCESSED_METRICS + '?' + "Type" + '=' + type + '&' + START_TS + '=' + PCM_DATE_FORMAT.format(prevSampleTime) + '&' + END_TS + '=' + PCM_DATE_FORMAT.format(currTime);            
        }

        return getUrlResponseAsFeed(url, sessionID);
    }

    /**
     * Returns only the decoded body. ResponseEntity.getBody() yields null when the response had no
     * body, so callers may get a null Feed.
     */
    public static Feed getUrlResponseAsFeed(String url, String sessionID) throws RestClientException {
        ResponseEntity<Feed> feedEntity = getUrlResponse(url, sessionID, Feed.class);
        return feedEntity.getBody();
    }

    /**
     * Returns the raw body text unparsed, so callers can check it with isValidProcessedMSJson or
     * isValidProcessedSSPJson before building a JSONObject.
     */
    public static String getUrlResponseAsJson(String url, String sessionID) throws RestClientException {
        ResponseEntity<String> feedEntity = getUrlResponse(url, sessionID, String.class);
        return feedEntity.getBody();
    }

    /**
     * Generic GET used by both the Feed and the String variants. Spring's default error handling
     * throws RestClientException on 4xx and 5xx status codes, and it reaches the caller unchanged.
     */
    public static <T> ResponseEntity<T> getUrlResponse(String url, String sessionID, Class<T> cls) throws RestClientException {
        RestTemplate client = getPCMRestTemplate();
        // The full URL, time window included, is logged at info level on every call.
        LOGGER.info("Performance : URI Being called :" + url);
        HttpHeaders headers = createHttpHeaders(sessionID);
        // The entity has headers and no body, because the call is a GET.
        HttpEntity<String> entity = new HttpEntity<String>(headers);
        // Every "%2B" in the URL text becomes a literal '+' before sending. This keeps a zone
        // offset such as +0100 from PCM_DATE_FORMAT as a plus sign instead of an escaped one.
        return client.exchange(url.replaceAll("%2B", "+"), HttpMethod.GET, entity, cls);
    }

    /**
     * Returns true only when the text parses as an object whose systemUtil member is an object
     * that holds both utilInfo and utilSamples.
     */
    public static boolean isValidProcessedMSJson(String jsonFile) {
        boolean retValue = true;
        try {
            JSONObject processedJson = new JSONObject(jsonFile);
            // A missing key only clears the flag, with no log. A systemUtil that is not an object
            // makes getJSONObject throw, and that case is logged below.
            if (!processedJson.has("systemUtil") || !processedJson.getJSONObject("systemUtil").has("utilInfo") || !processedJson.getJSONObject("systemUtil").has("utilSamples")) {
                retValue = false;
            }
        } catch (JSONException e) {
            LOGGER.error("Performance : the downloaded Json does not seem to be correct. Some mandatory attributes are missing " + e);
            retValue = false;
        }

        return retValue;
    }

    /**
     * Same check as isValidProcessedMSJson but rooted at sspUtil, so the two validators are not
     * interchangeable.
     */
    public static boolean isValidProcessedSSPJson(String jsonFile) {
        boolean retValue = true;
        try {

            JSONObject processedJson = new JSONObject(jsonFile);

            // Missing utilInfo or utilSamples under sspUtil fails the check silently; only parse
            // errors are logged.
            if (!processedJson.has("sspUtil") || !processedJson.getJSONObject("sspUtil").has("utilInfo") || !processedJson.getJSONObject("sspUtil").has("utilSamples")) {
                retValue = false;
            }
        } catch (JSONException e) {
            LOGGER.error("Performance : the downloaded Json does not seem to be correct. Some mandatory attributes are missing " + e);
            retValue = false;
        }

        return retValue;
    }

    /**
     * Sums the first sample of four storage counters across all adapters and adds the sums onto
     * the bean's current values. A caller can therefore pass several adapter arrays into the same
     * bean. Example: adapters with readBytes [100] and [200] and writeBytes [50] and [0] add 300
     * to read, 50 to write and 350 to transmitted bytes.
     */
    public static void populateStorageAttributes(JSONArray storageAdapters, StorageDataBean dataBean) {

        Double readStorageBytes = 0.0;
        Double writeStorageBytes = 0.0;
        Double numOfReads = 0.0;
        Double numOfWrites = 0.0;
        // An empty array leaves the bean's values unchanged, since all four sums stay at zero.
        for (int p = 0; p < storageAdapters.length(); p++) {
            try {
                JSONObject adapt = storageAdapters.getJSONObject(p);
                // getJSONArray throws when the key is missing, and getDouble(0) throws when the
                // array is empty or its first element is not numeric. Counters already added for
                // this adapter stay in the sums.
                Double data = adapt.getJSONArray(MetricsRestUtils.KEY_READ_BYTES).getDouble(0);
                if (data != null) {
                    readStorageBytes += data;
                }
                data = adapt.getJSONArray(MetricsRestUtils.KEY_WRITE_BYTES).getDouble(0);
                if (data != null) {
                    writeStorageBytes += data;
                }

                data = adapt.getJSONArray(MetricsRestUtils.KEY_NUM_OF_READS).getDouble(0);
                if (data != null) {
                    numOfReads += data;
                }

                data = adapt.getJSONArray(MetricsRestUtils.KEY_NUM_OF_WRITES).getDouble(0);
                if (data != null) {
                    numOfWrites += data;
                }

            } catch (JSONException e) {
                // One bad adapter is logged and skipped, and the loop goes on with the next one.
                LOGGER.error("Performance : Storage metrics is not correct. Continue processing other storage adapters " + e);
            }
        }
        dataBean.setReadStorageBytes(dataBean.getReadStorageBytes() + readStorageBytes);
        dataBean.setWriteStorageBytes(dataBean.getWriteStorageBytes() + writeStorageBytes);
        // Transmitted bytes is derived as read plus write, so it always equals the sum of the two
        // amounts added here.
        dataBean.setTransmittedStorageBytes(dataBean.getTransmittedStorageBytes() + readStorageBytes + writeStorageBytes);
        dataBean.setNumOfReads(dataBean.getNumOfReads() + numOfReads);
        dataBean.setNumOfWrites(dataBean.getNumOfWrites() + numOfWrites);

    }

    /**
     * Adds the VIOS storage totals to dataBean and, when retObj is given, lists each adapter under
     * its own key. Generic physical adapters are handled first and then fibre channel adapters,
     * both into the same bean.
     */
    static void retrieveSystemStorageMetrics(JSONObject vios, StorageDataBean dataBean, JSONObject retObj) {
        JSONObject viosStorage = vios.optJSONObject(MetricsRestUtils.KEY_STORAGE);
        // A VIOS without a storage object, or with a storage value that is not an object,
        // contributes nothing.
        if (viosStorage == null) {
            return;
        }
        if (viosStorage.has(MetricsRestUtils.KEY_GEN_PHYS_ADAPTS)) {
            // getJSONArray is not inside a try block here: a key that is present but is not an
            // array makes JSONException reach the caller.
            JSONArray storageAdapters = viosStorage.getJSONArray(MetricsRestUtils.KEY_GEN_PHYS_ADAPTS);
            populateStorageAttributes(storageAdapters, dataBean);
            retrieveVIOSPhysicalPortMetrics(storageAdapters, retObj, MetricsRestUtils.KEY_GEN_PHYS_ADAPTS);
        }
        if (viosStorage.has(MetricsRestUtils.KEY_FC_ADPTS)) {
            JSONArray storageAdapters = viosStorage.getJSONArray(MetricsRestUtils.KEY_FC_ADPTS);
            populateStorageAttributes(storageAdapters, dataBean);
            retrieveVIOSPhysicalPortMetrics(storageAdapters, retObj, MetricsRestUtils.KEY_FC_ADPTS);
        }

    }

    /**
     * Writes a summary array for one adapter family under the resource key of retObj, replacing
     * any earlier array under that key.
     */
    public static void retrieveVIOSPhysicalPortMetrics(JSONArray storageAdapters, JSONObject retObj, String resource) {
        if (retObj == null) {
            // A null retObj skips only the listing; the caller's totals from
            // populateStorageAttributes are already added.
            return;
        }

        JSONArray retAdapts = new JSONArray();
        for (int p = 0; p < storageAdapters.length(); p++) {
            try {
                JSONObject adapt = storageAdapters.getJSONObject(p);
                JSONObject retAdapt = new JSONObject();
                // id and physicalLocation are required and type is optional. An adapter missing a
                // required field or any storage counter is dropped from the list.
                retAdapt.put(MetricsRestUtils.KEY_ID, adapt.getString(MetricsRestUtils.KEY_ID));
                if (adapt.has(MetricsRestUtils.KEY_TYPE)) {
                    retAdapt.put(MetricsRestUtils.KEY_TYPE, adapt.getString(MetricsRestUtils.KEY_TYPE));
                }
                retAdapt.put(MetricsRestUtils.KEY_PHYSICAL_LOC, adapt.getString(MetricsRestUtils.KEY_PHYSICAL_LOC));
                // The adapter object is added to the list only after all four counters have been
                // read, so a listed adapter always carries all four.
                extractStorageMetrics(retAdapt, adapt);
                retAdapts.put(retAdapt);

            } catch (JSONException e) {
                LOGGER.error("Performance : VIOS Gen Physical adapyer metrics is not correct. Continue processing other storage adapters " + e);
            }
        }
        retObj.put(resource, retAdapts);
    }

    /**
     * Lists each generic network adapter when forVIOS is true, and adds only adapters of type
     * "physical" into networkData. With forVIOS false the method only updates the totals.
     */
    static void retrieveViosGenericNetworkAdaptMetrics(JSONObject vios, NetworkDataBean networkData, JSONObject retObj, boolean forVIOS) {
        JSONObject viosNetwork = vios.optJSONObject(MetricsRestUtils.KEY_NETWORK);
        // A missing network object or a missing genericAdapters key leaves both the totals and
        // retObj untouched.
        if ((viosNetwork != null && viosNetwork.has(MetricsRestUtils.KEY_GEN_ADAPTS))) {
            JSONArray networkAdapters = viosNetwork.getJSONArray(MetricsRestUtils.KEY_GEN_ADAPTS);

            JSONArray retGenAdapts = new JSONArray();
            for (int p = 0; p < networkAdapters.length(); p++) {
                try {
                    JSONObject adapt = networkAdapters.getJSONObject(p);
                    JSONObject genAdapt = new JSONObject();
                    if (adapt.has(MetricsRestUtils.KEY_ID)) {
                        genAdapt.put(MetricsRestUtils.KEY_ID, adapt.getString(MetricsRestUtils.KEY_ID));
                    }
                    // type and physicalLocation are required and id is optional; a missing
                    // required field skips the adapter entirely.
                    genAdapt.put(MetricsRestUtils.KEY_TYPE, adapt.getString(MetricsRestUtils.KEY_TYPE));
                    genAdapt.put(MetricsRestUtils.KEY_PHYSICAL_LOC, adapt.getString(MetricsRestUtils.KEY_PHYSICAL_LOC));
                    extractEthMetrics(genAdapt, adapt);
                    // The adapter is listed before its totals are read. extractNetworkData also
                    // needs transferredBytes, which extractEthMetrics does not read, so an adapter
                    // without it is listed but adds nothing to the totals.
                    retGenAdapts.put(genAdapt);

                    String adaptType = adapt.getString(MetricsRestUtils.KEY_TYPE);
                    // Only adapters with type "physical" are counted, so virtual adapters appear
                    // in the list without changing networkData.
                    if (MetricsRestUtils.KEY_TYPE_PHYSICAL.equals(adaptType)) {
                        extractNetworkData(networkData, adapt);
                    }

                } catch (JSONException e) {
                    LOGGER.error("Performance : Network metrics is not correct. Continue with the next network adapter " + e);
                }
            }
            if (forVIOS) {
                retObj.put("networkGenericAdapters", retGenAdapts);
            }
        }
    }

    /**
     * Collects the physical ports of HEA or SRIOV adapters into a list and a per-family total. The
     * total is then added into networkData and also written into retObject under keys prefixed
     * with "hea" or "sriov".
     */
    static void retrieveHEAorSRIOVAdapterMetrics(JSONArray adapters, NetworkDataBean networkData, JSONObject retObject, boolean isSRIOV) {
        if (adapters == null) {
            // A null adapter array leaves both networkData and retObject unchanged.
            return;
        }
        // physPorts stays null until some adapter has a physicalPorts key, and the output step
        // below depends on that null.
        JSONArray physPorts = null;
        // A separate bean collects this family's counters, so they can be reported alone and also
        // added to the caller's running totals.
        NetworkDataBean heaOrSRIOVBean = new NetworkDataBean();
        for (int p = 0; p < adapters.length(); p++) {
            try {
                JSONObject adapt = adapters.getJSONObject(p);
                if (adapt.has(MetricsRestUtils.KEY_PHYS_PORTS)) {

                    JSONArray phyPorts = adapt.getJSONArray(MetricsRestUtils.KEY_PHYS_PORTS);
                    if (physPorts == null) {
                        physPorts = new JSONArray();
                    }
                    // The adapter's drcIndex is copied onto each of its ports, so every listed
                    // port can be traced back to its adapter.
                    String drcIndex = adapt.getString(MetricsRestUtils.KEY_DRC_INDEX);
                    // Ports are counted before they are listed. A port that fails while its output
                    // is being built, for example with no id, has already added to the family
                    // totals but is not listed, and the adapter's remaining ports are skipped.
                    for (int k = 0; k < phyPorts.length(); k++) {
                        JSONObject port = phyPorts.getJSONObject(k);
                        extractNetworkData(heaOrSRIOVBean, port);
                        JSONObject retPort = new JSONObject();
                        retPort.put(MetricsRestUtils.KEY_DRC_INDEX, drcIndex);
                        retPort.put(MetricsRestUtils.KEY_ID, port.getLong(MetricsRestUtils.KEY_ID));
                        retPort.put(MetricsRestUtils.KEY_PHYSICAL_LOC, port.getString(MetricsRestUtils.KEY_PHYSICAL_LOC));
                        extractEthMetrics(retPort, port);
                        physPorts.put(retPort);
                    }
                }
            } catch (JSONException e) {
                LOGGER.error("Performance : Network metrics is not correct. Continue with the next network adapter " + e);
            }
        }
        // Output is written when at least one adapter had a physicalPorts key, even if every port
        // array was empty; in that case the family totals keep the new bean's initial values.
        if (physPorts != null) {
            networkData.setTransferedNetworkBytes(networkData.getTransferedNetworkBytes() + heaOrSRIOVBean.getTransferedNetworkBytes());
            networkData.setSentNetworkBytes(networkData.getSentNetworkBytes() + heaOrSRIOVBean.getSentNetworkBytes());
            networkData.setReceivedNetworkBytes(networkData.getReceivedNetworkBytes() + heaOrSRIOVBean.getReceivedNetworkBytes());
            networkData.setSentNetworkPackets(networkData.getSentNetworkPackets() + heaOrSRIOVBean.getSentNetworkPackets());
            networkData.setReceivedNetworkPackets(networkData.getReceivedNetworkPackets() + heaOrSRIOVBean.getReceivedNetworkPackets());

            String prefix;
            if (isSRIOV) {
                retObject.put(MetricsRestUtils.KEY_SRIOV_PORTS, physPorts);
                prefix = KEY_SRIOV;
            } else {
                retObject.put(MetricsRestUtils.KEY_HEA_PORTS, physPorts);
                prefix = KEY_HEA;

            }
            // Keys join the prefix and the counter name directly, for example "sriov" +
            // "transferredBytes" gives "sriovtransferredBytes". Going through the Double's string
            // form and BigDecimal.longValue drops the fraction, so 1234.9 is stored as 1234.
            retObject.put(prefix + MetricsRestUtils.KEY_TRANSFERRED_BYTES, new BigDecimal(heaOrSRIOVBean.getTransferedNetworkBytes().toString()).longValue());
            retObject.put(prefix + MetricsRestUtils.KEY_SENT_BYTES, new BigDecimal(heaOrSRIOVBean.getSentNetworkBytes().toString()).longValue());
            retObject.put(prefix + MetricsRestUtils.KEY_RECEIVED_BYTES, new BigDecimal(heaOrSRIOVBean.getReceivedNetworkBytes().toString()).longValue());
            retObject.put(prefix + MetricsRestUtils.KEY_SENT_PACKETS, new BigDecimal(heaOrSRIOVBean.getSentNetworkPackets().toString()).longValue());
            retObject.put(prefix + MetricsRestUtils.KEY_RECEIVED_PACKETS, new BigDecimal(heaOrSRIOVBean.getReceivedNetworkPackets().toString()).longValue());
        }
    }

    /**
     * Lists each SRIOV logical port of a VIOS with its counters and adds all of them into
     * networkData, whatever their type.
     */
    static void retrieveViosSriovMetrics(JSONObject vios, NetworkDataBean networkData, JSONObject retObj) {
        JSONObject viosNetwork = vios.optJSONObject(MetricsRestUtils.KEY_NETWORK);

        // retObj is only written when the sriovLogicalPorts key exists; otherwise nothing changes.
        if ((viosNetwork != null && viosNetwork.has(MetricsRestUtils.KEY_SRIOV_LOG_PORTS))) {
            JSONArray sriovLogPorts = viosNetwork.getJSONArray(MetricsRestUtils.KEY_SRIOV_LOG_PORTS);
            JSONArray retSriovLogPorts = new JSONArray();

            for (int p = 0; p < sriovLogPorts.length(); p++) {
                try {
                    JSONObject adapt = sriovLogPorts.getJSONObject(p);
                    JSONObject logPort = new JSONObject();
                    logPort.put(MetricsRestUtils.KEY_DRC_INDEX, adapt.getString(MetricsRestUtils.KEY_DRC_INDEX));
                    logPort.put(MetricsRestUtils.KEY_PHYSICAL_LOC, adapt.getString(MetricsRestUtils.KEY_PHYSICAL_LOC));
                    logPort.put(MetricsRestUtils.KEY_PHYS_PORT_DRC_INDEX, adapt.getString(MetricsRestUtils.KEY_PHYS_PORT_DRC_INDEX));
                    // physicalPortId is read as a number and physicalDrcIndex as a string; if
                    // either is missing the port is skipped.
                    logPort.put(MetricsRestUtils.KEY_PHYS_PORT_ID, adapt.getLong(MetricsRestUtils.KEY_PHYS_PORT_ID));
                    extractEthMetrics(logPort, adapt);
                    retSriovLogPorts.put(logPort);
                    // Totals are read after the port has been listed. A port that lacks
                    // transferredBytes is listed but adds nothing to networkData.
                    extractNetworkData(networkData, adapt);
                } catch (JSONException e) {
                    LOGGER.error("Performance : SRIOV VIOS metrics is not correct. Continue with the next SRIOV Logical Port" + e);
                }
            }
            retObj.put(MetricsRestUtils.KEY_SRIOV_LOG_PORTS, retSriovLogPorts);
        }
    }

    /**
     * Adds the first sample of five network counters to the bean's current values. Nothing is
     * caught here: a missing key or an empty array throws JSONException to the caller, and
     * counters read before the failure are already added.
     */
    public static void extractNetworkData(NetworkDataBean networkData, JSONObject adapt) {
        // transferredBytes is read first, so a port without it adds none of the five counters.
        Double data = adapt.getJSONArray(MetricsRestUtils.KEY_TRANSFERRED_BYTES).getDouble(0);
        if (data != null) {
            networkData.setTransferedNetworkBytes(networkData.getTransferedNetworkBytes() + data);
        }
        data = adapt.getJSONArray(MetricsRestUtils.KEY_SENT_BYTES).getDouble(0);
        if (data != null) {
            networkData.setSentNetworkBytes(networkData.getSentNetworkBytes() + data);
        }

        data = adapt.getJSONArray(MetricsRestUtils.KEY_RECEIVED_BYTES).getDouble(0);
        if (data != null) {
            networkData.setReceivedNetworkBytes(networkData.getReceivedNetworkBytes() + data);
        }

        data = adapt.getJSONArray(MetricsRestUtils.KEY_SENT_PACKETS).getDouble(0);
        if (data != null) {
            networkData.setSentNetworkPackets(networkData.getSentNetworkPackets() + data);
        }

        data = adapt.getJSONArray(MetricsRestUtils.KEY_RECEIVED_PACKETS).getDouble(0);
        if (data != null) {
            networkData.setReceivedNetworkPackets(networkData.getReceivedNetworkPackets() + data);
        }
    }

    /**
     * Turns managed system preferences into {managedSystemPreferences: [...], uuid}, with one
     * entry for each list element, in list order.
     */
    public static JSONObject getManagedSystemPreferencesInJson(List<ManagedSystemPcmPreference> msList, String uuid) {
        JSONObject retData = null;

        // A null or empty list returns null instead of an object with an empty array.
        if (msList != null && !msList.isEmpty()) {
            retData = new JSONObject();
            JSONObject msPreference;
            JSONArray msArray = new JSONArray();

            for (ManagedSystemPcmPreference pcmPreference : msList) {
                msPreference = new JSONObject();
                msPreference.put(MetricsRestUtils.KEY_NAME, pcmPreference.getSystemName());
                msPreference.put(MetricsRestUtils.KEY_UUID, pcmPreference.getMetaData().getAtom().getAtomID());
                // The MTMS value is stored in its toString form, not as a nested object.
                msPreference.put(MetricsRestUtils.KEY_MTMS, pcmPreference.getMachineTypeModelAndSerialNumber().toString());

                msPreference.put(MetricsRestUtils.KEY_AGGREGATION_ENABLED, pcmPreference.isAggregationEnabled());

                msPreference.put(MetricsRestUtils.KEY_ENERGY_MONITORING_ENABLED, pcmPreference.isEnergyMonitorEnabled());

                msArray.put(msPreference);
            }
            retData.put(MetricsRestUtils.KEY_MS_PREFERENCES, msArray);
            retData.put(MetricsRestUtils.KEY_UUID, uuid);
        }

        return retData;
    }

    /**
     * Turns SSP preferences into {sspPreferences: [...], uuid}. Each entry carries an
     * isBlackListed flag taken from the nodes of that SSP.
     */
    public static JSONObject getSSPPreferencesInJson(List<ManagementConsoleSSPPreference> sspList, String uuid) {
        JSONObject retData = null;

        JSONObject sspPref;
        JSONArray msArray = new JSONArray();
        boolean blackListedSSP = false;
        for (Iterator<ManagementConsoleSSPPreference> i = sspList.iterator(); i.hasNext();) {
            ManagementConsoleSSPPreference pcmPreference = i.next();
            // The blacklist flag is computed again for each SSP from its own node list.
            blackListedSSP = isBlackListedSSP(pcmPreference.getManagedNodeSSPPreferences());
            sspPref = new JSONObject();
            sspPref.put(MetricsRestUtils.KEY_UUID, pcmPreference.getMetaData().getAtom().getAtomID());
            sspPref.put(MetricsRestUtils.KEY_NAME, pcmPreference.getSspName());
            sspPref.put(MetricsRestUtils.KEY_POOL_ID, pcmPreference.getSspUdId());
            sspPref.put(MetricsRestUtils.KEY_CLUSTER_NAME, pcmPreference.getClusterName());
            sspPref.put(MetricsRestUtils.KEY_CLUSTER_ID, pcmPreference.getClusterUdId());
            sspPref.put(MetricsRestUtils.KEY_AGGREGATION_ENABLED, pcmPreference.isAggregationEnabled());
            sspPref.put(MetricsRestUtils.KEY_IS_BLACKLISTED, blackListedSSP);
            msArray.put(sspPref);

            LOGGER.info("SSP " + pcmPreference.getSspName() + " Blacklistate status is " + blackListedSSP);
        }

        // An empty input list gives null instead of an object with an empty array.
        if (msArray.length() != 0) {
            retData = new JSONObject();
            retData.put(MetricsRestUtils.KEY_SSP_PREFERENCES, msArray);
            retData.put(MetricsRestUtils.KEY_UUID, uuid);
        }

        return retData;
    }

    /**
     * Returns true only when no node of the SSP is outside the blacklist. Example: nodes A (in the
     * blacklist) and B (not in it) give false, and two blacklisted nodes give true.
     */
    public static boolean isBlackListedSSP(List<ManagedNodeSSPPreferences> nodePreferences) {
        boolean blackListedSSP = true;
        // An SSP with a null or empty node list counts as blacklisted.
        if (nodePreferences == null || nodePreferences.isEmpty()) {
            return blackListedSSP;
        }

        for (ManagedNodeSSPPreferences nodePreference : nodePreferences) {
            // The first node whose MTMS is not in the blacklist decides the result, and the
            // remaining nodes are not checked.
            if (!Application.blackListManager.isEntryInBlacklist(nodePreference.getNodeMTMS())) {
                blackListedSSP = false;
                break;
            }
        }

        return blackListedSSP;
    }

    /**
     * Copies the first sample of four packet and byte counters into the output object.
     * transferredBytes is not copied. A missing key or an empty array throws JSONException to the
     * caller.
     */
    public static void extractEthMetrics(JSONObject retAdapt, JSONObject ethAdapt) {
        retAdapt.put(MetricsRestUtils.KEY_RECEIVED_PACKETS, ethAdapt.getJSONArray(MetricsRestUtils.KEY_RECEIVED_PACKETS).getDouble(0));
        retAdapt.put(MetricsRestUtils.KEY_SENT_PACKETS, ethAdapt.getJSONArray(MetricsRestUtils.KEY_SENT_PACKETS).getDouble(0));
        retAdapt.put(MetricsRestUtils.KEY_SENT_BYTES, ethAdapt.getJSONArray(MetricsRestUtils.KEY_SENT_BYTES).getDouble(0));
        retAdapt.put(MetricsRestUtils.KEY_RECEIVED_BYTES, ethAdapt.getJSONArray(MetricsRestUtils.KEY_RECEIVED_BYTES).getDouble(0));        
    }
    
    /**
     * Copies the first sample of read and write counts and read and write bytes into the output
     * object. A missing counter throws JSONException, which the caller's loop catches to skip that
     * adapter.
     */
    public static void extractStorageMetrics(JSONObject retAdapt, JSONObject storageAdapt) {
        retAdapt.put(MetricsRestUtils.KEY_NUM_OF_READS, storageAdapt.getJSONArray(MetricsRestUtils.KEY_NUM_OF_READS).getDouble(0));
        retAdapt.put(MetricsRestUtils.KEY_NUM_OF_WRITES, storageAdapt.getJSONArray(MetricsRestUtils.KEY_NUM_OF_WRITES).getDouble(0));
        retAdapt.put(MetricsRestUtils.KEY_READ_BYTES, storageAdapt.getJSONArray(MetricsRestUtils.KEY_READ_BYTES).getDouble(0));
        retAdapt.put(MetricsRestUtils.KEY_WRITE_BYTES, storageAdapt.getJSONArray(MetricsRestUtils.KEY_WRITE_BYTES).getDouble(0));       
    }
}
