/*
 * Turns one JSON configuration object into an Account. It reads account details, a Logstash
 * credential, log file paths, an MTMS blacklist, optional field filters, Cloudant database
 * credentials and the enabled applications, then assembles them into a
 * POWERCloudConnectorConfiguration. extractAccount drives the process and calls extractCredential
 * and extractApplications on the same object. Applications are expanded through parseAppEntry and
 * parseEndpoints into RESTEndpoint objects with XML data paths and child anchors. Required keys
 * are read with org.json getters that throw when a key is absent, so a bad file ends in an
 * exception rather than partial data.
 */
package configuration;

import database.CloudantCredential;
import database.DatabaseCredential;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import user.Account;
import user.CloudFoundryWebApp;
import user.Credential;
import user.IBMCustomerOrganization;
import user.LogstashCredential;
import user.Organization;
import user.POWERCloudServicesAccount;
import user.POWERCloudServicesUser;
import user.User;
import user.WebApp;

public class CloudConnectorConfigurationParser implements ConfigurationParser {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CloudConnectorConfigurationParser.class);
	/**
	 * Created lazily by getInstance and reused by later calls.
	 */
	private static CloudConnectorConfigurationParser parser;
	
	private static final String ACCOUNT_INFORMATION_KEY = "accountInformation";
	private static final String EMAIL_KEY = "admin_email";
	private static final String ORG_KEY = "organization";
	private static final String WEB_APP_HOSTNAME_KEY = "web_app_hostname";
	private static final String LOGSTASH_KEY = "logstash";
	private static final String LOGSTASH_IP_KEY = "logstash_ip";
	private static final String LOGSTASH_BEATS_PORT_KEY = "logstash_filebeat_port";
	private static final String LOGFILES_KEY = "logfiles";
	private static final String CERTIFICATES_KEY = "certificates";
	private static final String CREDENTIALS_KEY = "credentials";
	private static final String DATABASE_NAME_KEY = "databaseName";
	private static final String USERNAME_KEY = "username";
	private static final String API_KEY_KEY = "api_key";
	private static final String API_PASSWORD_KEY = "api_password";
	private static final String APPS_KEY = "apps";
	private static final String ENABLED_KEY = "enabled";
	private static final String FILTERS_KEY = "filters";
	
	private static final String CEC_BLACKLIST_KEY = "cecBlackList";
	
	private static final String ENDPOINTS_KEY = "endpoints";
	private static final String ENDPOINTS_NAME_KEY = "name";
	private static final String ENDPOINTS_PATH_KEY = "ep";
	private static final String ENDPOINTS_DATA_KEY = "data";

	private static final String ENDPOINT_GROUP_KEY = "group";
	private static final String ENDPOINT_QUERY_PARAMS_KEY = "queryParams";
	private static final String CHILD_ANCHORS_KEY = "childanchors";
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private CloudConnectorConfigurationParser() {}
	
	public static CloudConnectorConfigurationParser getInstance() {
		if(parser == null) {
			parser = new CloudConnectorConfigurationParser();
		}
		return parser;
	}
	
	@Override
	public Account extractAccount(JSONObject o) {
		// accountInformation, logfiles, cecBlackList, certificates, filters and apps must all be
		// present, because get and the typed getters throw on a missing key.
		JSONObject accountInformation = (JSONObject) o.get(ACCOUNT_INFORMATION_KEY);
		String username = accountInformation.getString(EMAIL_KEY);
		String org = accountInformation.getString(ORG_KEY);
		String webAppHostname = accountInformation.getString(WEB_APP_HOSTNAME_KEY);

		Organization organization = new IBMCustomerOrganization(org);
		Credential credential = extractCredential(o);
		User user = new POWERCloudServicesUser(username, credential);
		WebApp container = new CloudFoundryWebApp(webAppHostname);

		JSONArray logs = o.getJSONArray(LOGFILES_KEY);
		// Duplicate log paths collapse because they are collected into a set.
		Set<String> logsSet = new HashSet<>();
		for(int i = 0; i < logs.length(); i++) {
			String log = logs.getString(i);
			logsSet.add(log);
		}
		
		JSONArray blackList = o.getJSONArray(CEC_BLACKLIST_KEY);
		// Each array entry is stored as an MTMS string in a fresh ManagedSystemBlacklist.
		Blacklist bl = new ManagedSystemBlacklist();
		for(int i = 0; i < blackList.length(); i++) {
			bl.add(blackList.getString(i));
		}
		
		List<Filter> filterList = new ArrayList<>();
		
		// Only the object form is parsed. Each key is a dotted field path mapped to an array of
		// regex and replaceWith objects; for example, "a.b" with one such object yields one
		// FilterImpl whose anchor is "a". Any other value type leaves the filter list empty.
		if(o.get(FILTERS_KEY) instanceof JSONObject) {
			JSONObject filters = o.getJSONObject(FILTERS_KEY);
			
			for(String filterField : filters.keySet()) {
				LOGGER.info("Filter " + filterField + " being added.");
				JSONArray regexArray = filters.getJSONArray(filterField);
				for(int i=0; i < regexArray.length(); i++){
					JSONObject regexObj = regexArray.getJSONObject(i);
					String regex = regexObj.getString("regex");
					String replaceWith = regexObj.getString("replaceWith");
					LOGGER.info("     Regex: {}", regex);
					LOGGER.info("     Replace With: {}", replaceWith);
					Filter filter = new FilterImpl(filterField, regex, replaceWith);
					filterList.add(filter);
				}
			}
		} else {
			LOGGER.info("Running with old filter configuration");
		}
		
		// The database credential comes from certificates.databaseName and from the username,
		// api_key and api_password inside certificates.credentials.
		JSONObject certificates = (JSONObject) o.get(CERTIFICATES_KEY);
		String databaseName = certificates.getString(DATABASE_NAME_KEY);
		JSONObject cloudantCreds = (JSONObject)certificates.get(CREDENTIALS_KEY);
		String dbUsername = cloudantCreds.getString(USERNAME_KEY);
		String apiKey = cloudantCreds.getString(API_KEY_KEY);
		String apiPassword = cloudantCreds.getString(API_PASSWORD_KEY);

		DatabaseCredential dbCreds = new CloudantCredential(databaseName, dbUsername, apiKey, apiPassword);
		
		// Applications are added after construction because the constructor starts the
		// configuration with an empty application set.
		CloudConnectorConfiguration cloudConnConfig = new POWERCloudConnectorConfiguration(bl, filterList, logsSet, dbCreds);
		
		for(CloudApplication app : extractApplications(o)) {
			cloudConnConfig.addApplication(app);
		}
		
		return new POWERCloudServicesAccount(user, container, organization, cloudConnConfig);
	}
	
	/**
	 * Reads the IP and Filebeat port from the logstash object as strings and wraps them in a
	 * LogstashCredential.
	 */
	@Override
	public Credential extractCredential(JSONObject o) {
		JSONObject logstashCredential = o.getJSONObject(LOGSTASH_KEY);
		String logstashIp = logstashCredential.getString(LOGSTASH_IP_KEY);
		String fileBeatPort = logstashCredential.getString(LOGSTASH_BEATS_PORT_KEY);
		
		return new LogstashCredential(logstashIp, fileBeatPort);
	}
	
	@Override
	public List<CloudApplication> extractApplications(JSONObject o) {
		// Each key of apps names one application. Non-object values are skipped without a log
		// entry, and objects whose enabled flag is false are logged and skipped.
		JSONObject apps = o.getJSONObject(APPS_KEY);
		List<CloudApplication> appList = new LinkedList<>();
		
		Iterator<String> appNames = apps.keys();
		
		while(appNames.hasNext()) {
			String appName = appNames.next();
			
			LOGGER.info("Parsing app: " + appName);
			Object appEntry = apps.get(appName);
			
			if(appEntry instanceof JSONObject appObject) {
				// getBoolean throws when enabled is absent, so every app object needs the flag.
				boolean isEnabled = appObject.getBoolean(ENABLED_KEY);
				if(isEnabled) {
					appList.add(parseAppEntry(appName, appObject));
				} else {
					LOGGER.info(appName + " is not enabled..skipping..");
				}
			}
		}
		return appList;
	}
	
	private CloudApplication parseAppEntry(String appName, JSONObject appEntry) {
		//get endpoints
		List<Endpoint> endpointList = parseEndpoints(appEntry);
		
		return new CloudApplicationImpl(appName, endpointList);
	}
	
	/**
	 * Non-object entries in the endpoints array are skipped. For each object, name, group, ep,
	 * data and childanchors are required, while queryParams is optional and defaults to the empty
	 * string.
	 */
	private List<Endpoint> parseEndpoints(JSONObject appEntry) {
		JSONArray endpoints = appEntry.getJSONArray(ENDPOINTS_KEY);
		
		List<Endpoint> endpointList = new LinkedList<>();
		
		Iterator<Object> iter = endpoints.iterator();
		
		while(iter.hasNext()) {
			Object endpointEntry = iter.next();
			if(endpointEntry instanceof JSONObject endpointObject) {
				String name = endpointObject.getString(ENDPOINTS_NAME_KEY);
				String group = endpointObject.getString(ENDPOINT_GROUP_KEY);
				String queryParams = "";
				if(endpointObject.has(ENDPOINT_QUERY_PARAMS_KEY)) {
					queryParams = endpointObject.getString(ENDPOINT_QUERY_PARAMS_KEY);
				}
				String restEndpoint = endpointObject.getString(ENDPOINTS_PATH_KEY);
				
				// Each string in data becomes an XMLDataPath, kept in array order.
				JSONArray dataXPaths = endpointObject.getJSONArray(ENDPOINTS_DATA_KEY);
				
				List<DataPath> dataPaths = new ArrayList<>();
				for(int i = 0; i < dataXPaths.length(); i++) {
					String xPath = dataXPaths.getString(i);
					DataPath dp = new XMLDataPath(xPath);
					dataPaths.add(dp);
				}
				
				JSONArray childAnchorsJSON = endpointObject.getJSONArray(CHILD_ANCHORS_KEY);
				List<ChildAnchor> childAnchors = new ArrayList<>();
				
				// Child anchors reuse the name and data keys; non-object entries are ignored.
				for(Object childAnchor : childAnchorsJSON) {
					if(childAnchor instanceof JSONObject childAnchorObject) {
						String caName = childAnchorObject.getString(ENDPOINTS_NAME_KEY);
						ChildAnchor ca = new RESTChildAnchor(caName);
						JSONArray caDataXPaths = childAnchorObject.getJSONArray(ENDPOINTS_DATA_KEY);
						for(int i = 0; i < caDataXPaths.length(); i++) {
							String xPath = caDataXPaths.getString(i);
							DataPath dp = new XMLDataPath(xPath);
							ca.addDataPath(dp);
						}
						childAnchors.add(ca);
					}
				}
				
				
				// This constructor marks the endpoint as not a quick-property endpoint. Query
				// params are set afterwards because the constructor takes no parameter for them.
				Endpoint endpoint = new RESTEndpoint(name, restEndpoint, group, dataPaths, childAnchors);
				endpoint.setQueryParams(queryParams);
				endpointList.add(endpoint);
			}
		}
		
		return endpointList;
	}	
}
