package app;

import client.DataReceiver;
import client.RESTClient;
import client.RestExecutor;

import configuration.ChildAnchor;
import configuration.CloudApplication;
import configuration.Endpoint;
import configuration.Filter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import status.Memory;

import util.Benchmark;
import util.JSONUtil;
import util.Payload;
import util.XMLUtil;

/**
 * 
 * Collects the data of the configured cloud applications. 
 *
 */
public class CloudConnector {
	/**
	 * Name of the one endpoint whose entries are each saved as a separate payload.
	 */
	private static final String MANAGED_SYSTEM = "ManagedSystem";

	private static final Logger LOGGER = LoggerFactory.getLogger(CloudConnector.class);
	private static final Logger LOGGERINV = LoggerFactory.getLogger("inventory-logger");
	private static final Logger LOGGERPERF = LoggerFactory.getLogger("performance-logger");

	private static final String ETAG_MATCH_DATUM = "ETAG_MATCH";
	private static final String CONNECTOR_UUID = "connectorUuid";
	public static final String APP_TYPE_PERFORMANCE = "Performance";

	private static CloudConnector instance; // singleton

	private Set<CloudApplication> apps;
	private RESTClient restClient;
	private String uuid;
	private List<Filter> filterList;
	private Thread perfThread = null;

	private PerfCollectionThread perfCollection = null;


	private CloudConnector() {

		super();// singleton

	}

	/**
	 * The instance is created on the first call and the same one is returned afterwards.
	 */
	public static CloudConnector getInstance() {
		if (instance == null) {
			instance = new CloudConnector();
		}
		return instance;
	}

	/**
	 * This method must be invoked once before starting the collection
	 * @param apps
	 * @param restClient
	 * @param uuid
	 */
	public void init(Set<CloudApplication> apps, RESTClient restClient,String uuid) {
		this.apps = Objects.requireNonNull(apps);
		this.restClient = Objects.requireNonNull(restClient);
		this.uuid = Objects.requireNonNull(uuid);
		// The file name only steers saveData to the performance logger. The same perfCollection runnable
		// is reused by every thread that collect starts.
		perfCollection = new PerfCollectionThread("/var/log/hmc-next/"+APP_TYPE_PERFORMANCE.toLowerCase()+"/"+APP_TYPE_PERFORMANCE.toLowerCase()+".json",uuid,restClient);
	}

	public void setFilterList(List<Filter> filterList) {
		this.filterList = Objects.requireNonNull(filterList);
	}

	/**
	 * Invoking collect will collect data given apps present in the input and save them
	 * @throws IOException
	 */
	public void collect() throws IOException {

		// Before init, apps is null, so collect returns here without touching perfCollection. An empty
		// set also returns without stopping a running performance collection.
		if (Objects.isNull(apps) || apps.isEmpty()) {
			LOGGER.info("No apps provided - Collection terminated.");
			return;
		}

		LOGGER.info("{} Applications to harvest - Starting collection...",apps.size());
		boolean perfCollectionRequired = false;
		/* for each application, call endpoints */
		for (CloudApplication app : apps) {

			/* get the name of the app and prepare the data file name */
			String appName = app.getName().toLowerCase().trim();
			LOGGER.info("Fetching data for application: {}", appName);
			// For example, app " Inventory" gives "/var/log/hmc-next/inventory/inventory.json".
			// saveData routes on the "inventory" or "performance" substring.
			String filename = "/var/log/hmc-next/"+appName+"/"+appName+".json";

			/* If perf, store it to be processed later. otherwise process the data */
			if (APP_TYPE_PERFORMANCE.equalsIgnoreCase(appName)) {
				perfCollectionRequired = true;
				continue;
			}
			processApp(app, filename);
		}

		if (perfCollectionRequired) {
			// Collection is enabled on perfCollection first. A new thread is started only when none
			// exists or the previous one has ended, so at most one runs at a time.
			perfCollection.startCollection();
			if (perfThread == null || !perfThread.isAlive()) {
				LOGGER.info("Perf collection was not happening, start the collection now");
				perfThread = new Thread(perfCollection);
				perfThread.start();
			}

		} else {
			// Reached on any round whose app set has no performance app.
			perfCollection.stopCollection();
		}


	}

	/**
	 * Process the given app: executes its endpoints and saves the
	 * root and child anchor data received as JSON.
	 * 
	 * @param app
	 * @param filename
	 * @throws IOException 
	 */
	private void processApp(CloudApplication app, String filename) throws IOException {
		/* execute all endpoints of this app an collect their data */
		try {
			// An interrupt ends this app's processing and stays set on the thread, so that the
			// collecting thread's next wait ends too.
			Benchmark benchmark = new Benchmark(app.getName() + "Collection");
			benchmark.start();
			/* execute the endpoints and retrieve the endpoints alongside their data*/
			List<DataReceiver> receivers = RestExecutor.execute(app.getEndpoints(),restClient);
			LOGGER.info("{} data collected: {} receivers returned...",app.getName(),receivers.size());
			
			/* process their data */
			for (DataReceiver receiver : receivers) {
				//process their data
				processRootAnchorData(filename,receiver);

				//process children data
				processChildAnchorData(filename,receiver);
			}
			benchmark.stop();

		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(),e);
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * Process root anchor data
	 */

	private void processRootAnchorData(String filename, DataReceiver receiver) {
		Endpoint ep = receiver.getEndpoint(); 
		String name = ep.getName();
		List<String> data = receiver.getRootData();

		// An unchanged resource saves nothing, not even the empty payload. Child anchors of this
		// receiver are still processed afterwards.
		if (receiver.isEtagMatch()) {
			//the payload must be ignored
			LOGGER.info("No processing needed for {} - Etag match.",name);
			return;
		}

		if (data == null) {
			//the payload must be ignored
			LOGGER.info("No processing needed {} - Data is null.",name);
			return;
		}

		LOGGER.info( "Processing for {}...",name);


		// An empty list is saved as a payload holding only the connector uuid, so the endpoint is
		// still recorded. Null data saves nothing.
		if (data.isEmpty()) {
			processNoData(filename,ep);
		} else {
			processData(filename,ep,data);
		}
	}

	private void processData(String filename, Endpoint ep, List<String> data) {
		LOGGER.info("{} data entries collected - Building payload", data.size());
		String name = ep.getName();
		/* project data to a JSON*/
		if (MANAGED_SYSTEM.equals(name)) {/* Special case*/
			for (String datum: data) {
				LOGGER.debug("Processing managed system data");
				/* Generate a new payload for every entry */
				Payload payload = new Payload(name);
				/* process the raw data and add it to the payload*/
				JSONObject json = processRawData(datum,ep);
				payload.add(json);
				saveData(filename,payload.toString());
			}
		} else {
			/* Create the default payload for this endpoint */
			Payload payload = new Payload(name);
			/* convert all data and add it to the same payload*/
			for (String datum: data) {
				/* process the raw data*/
				JSONObject json = processRawData(datum,ep);
				/* add this json object to the payload*/
				payload.add(json);
			}
			saveData(filename,payload.toString());

		}
	}

	private JSONObject processRawData(String datum,Endpoint ep) {
		LOGGER.debug("Converting XML to JSON");
		String name = ep.getName();
		// Filters run on the raw XML first, before namespaces and preamble are stripped and the
		// XML becomes JSON.
		String processedDatum = XMLUtil.applyFilters(datum, name,filterList);
		processedDatum = XMLUtil.removeXmlStringNamespaceAndPreamble(processedDatum);
		processedDatum = JSONUtil.convertXML2JSON(processedDatum).toString();

		// The wrapper keys and the endpoint name are added so that pruning keeps the enclosing
		// objects.
		Set<String> whiteList = ep.generateWhitelist();
		whiteList.add("entry");
		whiteList.add("content");
		whiteList.add(name);
		
		// The uuid is added only after pruning and number conversion, so it is neither removed nor
		// changed.
		JSONObject jsonObject = new JSONObject(processedDatum);
		JSONUtil.removeKeyValuePairsForKeys(whiteList,jsonObject,JSONUtil::removeKeyValuePairsForAllKeysNotInWhiteList);
		
		/* ensure all values are strings */
		JSONUtil.convertNumbersToStrings(jsonObject);
		
		/* add the connector uuid in all the data */
		jsonObject.put(CONNECTOR_UUID,uuid);
		return jsonObject;
	}

	private void processNoData(String filename, Endpoint ep) {
		LOGGER.info("Data is empty - Adding empty JSON");
		/* generate a new payload */
		Payload payload = new Payload(ep.getName());
		/* add the connector uuid in the json */
		JSONObject ccUuid = new JSONObject();
		ccUuid.put(CONNECTOR_UUID,uuid);
		payload.add(ccUuid);
		saveData(filename,payload.toString());
	}

	
	private void processChildAnchorData(String filename, DataReceiver receiver) throws IOException {
		
		Endpoint ep = receiver.getEndpoint();
		
		// getChildAnchors must not be null.
		if (ep.getChildAnchors().isEmpty()) {
			LOGGER.info("No child anchor data to process for {}",ep.getName());
			return;
		}
		
		List<ChildAnchor> childAnchors = ep.getChildAnchors();
		
		LOGGER.info("Beginning processing of child anchor data for {}", ep.getName());

		// Each child anchor's data map is flushed after its entries are saved, so the next round
		// does not resend them.
		for (ChildAnchor ca : childAnchors) {
			Map<String,String> dataMap = ca.getData();
			//for each child anchor link in this data map
			for (Map.Entry<String,String> e : dataMap.entrySet()) {
				// An empty string means null or ETag-matched data, and nothing is saved for it.
				String payload = generateChildAnchorPayload(uuid, ep, ca, e, filterList);
				if (!"".equals(payload)) {
					saveData(filename, payload);
				}

			}

			//clear the data map
			ca.flush();
		}
	}
	/**
	 * Creates the required payload given a connector identifier, an 
	 * endpoint, a child anchor and a data map. This method allows
	 * to have a one to one relationship with the child anchor data received.
	 * 
	 * @param connectorUuid
	 * @param ep
	 * @param ca
	 * @param e
	 * @param filterList 
	 * @return
	 */
	public String generateChildAnchorPayload(String connectorUuid, 
			Endpoint ep, ChildAnchor ca, Map.Entry<String, String> e, List<Filter> filterList) {

		// There are three cases: real data builds a full payload, empty data builds only the uuid
		// and link, and null or ETAG_MATCH returns "".
		StringBuilder payload = new StringBuilder();
		String href = e.getKey();
		// For example, endpoint "ManagedSystem" gives the key "managedsystemLink".
		String rootAnchorLinkKey = ep.getName().toLowerCase()+"Link";
		String caData = e.getValue();

		//payload has either data or it is null
		if (caData != null && !caData.isEmpty() && !caData.equals(ETAG_MATCH_DATUM)) {
			
			String caName = ca.getName();
			LOGGER.info("Processing child anchor {}", caName);

			//parse the data
			List<String> caEntries = XMLUtil.parseXMLFeed(caData);

			//this will contain all the entries for this child anchor.
			//each entry will be written to the payload
			//at this stage only connector uuid and link to root anchor is added
			int i = 0;
			// Shape:
			// {"caName":[{"connectorUuid":...},{"managedsystemLink":href},entry1,...,entryN]}.
			payload.append("{\""+caName+"\":[");
			JSONObject ccUuid = new JSONObject();
			ccUuid.put(CONNECTOR_UUID, connectorUuid);
			payload.append(ccUuid.toString()+",");
			JSONObject raLink = new JSONObject();
			raLink.put(rootAnchorLinkKey, href);
			payload.append(raLink.toString()+",");

			//process the entries, convert to json and add to payload
			for (String datum : caEntries) {
				datum = XMLUtil.applyFilters(datum,ep.getName(),filterList);
				datum = XMLUtil.removeXmlStringNamespaceAndPreamble(datum);
				datum = JSONUtil.convertXML2JSON(datum).toString();

				Set<String> whiteList = ep.generateWhiteListForChildAnchor(ca);
				whiteList.add("entry");
				whiteList.add("content");
				whiteList.add(caName);

				JSONObject jsonObject = new JSONObject(datum);
				
				JSONUtil.removeKeyValuePairsForKeys(whiteList,jsonObject,JSONUtil::removeKeyValuePairsForAllKeysNotInWhiteList);
				
				/* ensure all values are strings */
				JSONUtil.convertNumbersToStrings(jsonObject);
				
				datum = jsonObject.toString();

				payload.append(datum);
				// The comma goes after every entry except the one at index size()-1.
				payload.append((i++!=caEntries.size()-1)? "," : "");

			}

			payload.append("]}");

		} else if (caData != null && caData.isEmpty()) {
			//no need to save anything, just store the contextual model information
			//of the child anchor which returned no data
			//this is to model the relationship between the root anchor and its
			//child anchor data when the latter is not available.

			LOGGER.info("No data found for child anchor {} under endpoint {}", ca.getName(), ep.getName());

			// For example: {"caName":[{"connectorUuid":"u"},{"xLink":"href"}]}.
			payload.append("{\""+ca.getName()+"\":[");
			JSONObject ccUuid = new JSONObject();
			ccUuid.put(CONNECTOR_UUID, connectorUuid );
			payload.append(ccUuid.toString()+",");
			JSONObject raLink = new JSONObject();
			raLink.put(rootAnchorLinkKey, href);
			payload.append(raLink.toString());
			payload.append("]}");
		}
		return payload.toString();
	}
	/**
	 * Save the payload into the status memory and log it to the
	 * inventory or performance logger, depending on the file name.
	 * Empty payloads are ignored.
	 * 
	 * @param filename
	 * @param payload
	 */
	public static void saveData(String filename, String payload) {
		
		LOGGER.info("About to save to: "+filename);
		LOGGER.info("Size of chunk = "+payload.length() + " bytes");
		// The size is logged even for empty payloads, which are then dropped here.
		if (payload.length() == 0) return;

		// The memory is read, extended and written back to the status object.
		Memory mem = Application.cloudConnectorStatus.getMemory();
		mem.save(payload);
		Application.cloudConnectorStatus.setMemory(mem);
		
		// A file name holding neither keyword is saved to memory but not logged.
		if (filename.contains("inventory")) {
			LOGGERINV.debug(payload);
		} else if (filename.contains("performance")) {
			LOGGERPERF.debug(payload);
		}
		
	}
	
}
