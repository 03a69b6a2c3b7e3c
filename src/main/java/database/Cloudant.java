package database;

import com.cloudant.client.api.ClientBuilder;
import com.cloudant.client.api.CloudantClient;
import com.cloudant.client.api.Database;
import com.cloudant.client.api.model.Document;
import com.cloudant.client.api.model.Params;
import com.cloudant.client.api.model.Response;
import com.cloudant.client.org.lightcouch.Attachment;
import com.cloudant.client.org.lightcouch.CouchDbException;
import com.cloudant.client.org.lightcouch.NoDocumentException;
import com.cloudant.http.interceptors.BasicAuthInterceptor;
import com.google.common.io.CharStreams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import exceptions.DatabaseException;

import http.ProxyBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which provides database connection with the Cloudant database.
 *
 */
public class Cloudant {
	/**
	 * The expected count of tokens when fetching credentials.
	 */
	private static final int CRED_SIZE = 4;

	/**
	 * The expected length of key tokens.
	 */
	private static final int KEY_TOKEN_LENGTH = 4;

	/**
	 * Invalid key given: not properly Base64 encoded.
	 */
	private static final String INVALID_KEY_ENCODING_ERROR = "Invalid key given. Not properly encoded.";

	/**
	 * Invalid key to database given.
	 */
	private static final String INVALID_KEY = "Invalid key given. Could not establish database connection.";

	/**
	 * Indices into the token array. The decoded key and the credential constructor both fill it in
	 * this order.
	 */
	private static final int KEY_DB_NAME = 0;

	private static final int KEY_USERNAME_IDX = 1;

	private static final int KEY_API_KEY_IDX = 2;

	private static final int KEY_API_PW_IDX = 3;

	private static final String CONFIG_FILE_ID = "cloudConnectorConfiguration";

	private static final Logger LOGGER = LoggerFactory.getLogger(Cloudant.class);

	private static final String CLOUDANT_LOG_FILE_PATTERN = "/var/log/hmc-next/cloud-connector/cloud-connector-cloudant%u-%g.log";
	private static final int CLOUDANT_LOG_SIZE = (1024 * 1024) * 5;
	private static final int ROTATE_COUNT = 5;

	/**
	 * The java.util.logging logger of the com.cloudant library. Held here, so that it keeps its one
	 * file handler however many connections the process makes.
	 */
	private static final java.util.logging.Logger CLOUDANT_LIBRARY_LOGGER = java.util.logging.Logger.getLogger("com.cloudant");

	/**
	 * Set only when init completes. It stays null after the empty constructor until configure
	 * succeeds, and keeps its old value if a later configure fails.
	 */
	private Database db;

	/**
	 * Empty constructor. Use the configure methods to set up the connection.
	 */
	public Cloudant() {}

	/**
	 * Creates the connection from the given credential.
	 *
	 * @param creds the given credential.
	 */
	public Cloudant(final DatabaseCredential creds) {
		// A null proxy makes init connect directly.
		this(creds, null);
	}

	/**
	 * Creates the connection from the given credential, optionally through an http proxy.
	 *
	 * @param creds the given credential.
	 * @param httpProxy The proxy settings.
	 */
	public Cloudant(final DatabaseCredential creds, final ProxyBean httpProxy) {
		// Slots follow the KEY_* indices. Null or empty fields are rejected by init, not here.
		String[] tokens = new String[CRED_SIZE];
		tokens[KEY_DB_NAME] = creds.getDatabaseName();
		tokens[KEY_USERNAME_IDX] = creds.getUsername();
		tokens[KEY_API_KEY_IDX] = creds.getApiKey();
		tokens[KEY_API_PW_IDX] = creds.getApiPassword();
		init(tokens, httpProxy);
	}

	/**
	 * Configures the connection to the database.
	 *
	 * @param key big cloudant key used to get account information.
	 * @throws DatabaseException if components of the key fail.
	 */
	public void configure(final String key) throws DatabaseException {
		configure(key, null);
	}

	/**
	 * Configures the connection to the database and sets up the http proxy.
	 *
	 * @param key big cloudant key used to get account information.
	 * @param httpProxy The proxy settings.
	 * @throws DatabaseException if components of the key fail.
	 */
	public void configure(final String key, final ProxyBean httpProxy) throws DatabaseException {
		String[] keyTokens = extractKeyTokens(key);
		init(keyTokens, httpProxy);
	}

	/**
	 * Extract the tokens from the given key. Will validate the tokens.
	 *
	 * @param key the big cloudant key.
	 * @return a string array which contains each of the tokenized elements for the key.
	 */
	private String[] extractKeyTokens(String key) {
		LOGGER.info("[CLOUDANT] Extracting the tokens from the given key");
		// Rejects keys with characters outside the Base64 alphabet (whitespace allowed) before
		// decoding.
		if (!Base64.isBase64(key)) {
			throw new DatabaseException(INVALID_KEY_ENCODING_ERROR);
		}
		byte[] keyBytes = Base64.decodeBase64(key);
		// Decoded with the platform default charset.
		String decodedKey = new String(keyBytes);
		// Example: "mydb:acct:key:pw" gives four tokens. A colon inside a field, or a trailing
		// empty field that split drops, changes the count and fails the check below.
		String[] keyTokens = decodedKey.split(":");
		if (keyTokens.length != KEY_TOKEN_LENGTH) {
			throw new DatabaseException(INVALID_KEY);
		}
		return keyTokens;
	}

	/**
	 * Initialize the database connection.
	 *
	 * @param keyTokens database name, account username, API key and API password, in this order.
	 * @param httpProxy The proxy settings.
	 * @throws DatabaseException if there is a problem with the connection.
	 */
	private void init(String[] keyTokens, ProxyBean httpProxy) throws DatabaseException {
		// Runs before validation, so it happens even when the tokens are then rejected.
		configureLogger();
		String dbName = keyTokens[KEY_DB_NAME];
		String cloudantUsername = keyTokens[KEY_USERNAME_IDX];
		String cloudantApiKey = keyTokens[KEY_API_KEY_IDX];
		String cloudantApiPw = keyTokens[KEY_API_PW_IDX];
		// Catches empty middle fields such as "mydb::key:pw", which pass the four-token check.
		if (nullOrEmpty(dbName) || nullOrEmpty(cloudantUsername) ||
			nullOrEmpty(cloudantApiKey) || nullOrEmpty(cloudantApiPw)) {
			throw new DatabaseException(INVALID_KEY);
		}
		try {
			// A direct connection uses the API key and password as the client's own login.
			if (httpProxy == null) {
				CloudantClient client = ClientBuilder.account(cloudantUsername)
						.username(cloudantApiKey)
						.password(cloudantApiPw).build();
				// false: a database that does not exist is not created here.
				db = client.database(dbName, false);
			} else if(httpProxy != null && httpProxy.getUsername() != null) {
				//configure http proxy with username/password
				LOGGER.info("[CLOUDANT_PROXY] Setting up http proxy with auth to cloudant");
				CloudantClient client = ClientBuilder.account(cloudantUsername)
						.interceptors(
								new BasicAuthInterceptor(cloudantApiKey + ":" + cloudantApiPw)
						).proxyURL(new URL("http://" + httpProxy.getHostPort())).proxyUser(httpProxy.getUsername()).proxyPassword(httpProxy.getPassword()).build();
				db = client.database(dbName, false);
			} else {
				//configure http proxy without username/password
				LOGGER.info("[CLOUDANT_PROXY] Setting up http proxy to cloudant");
				CloudantClient client = ClientBuilder.account(cloudantUsername)
						.interceptors(
								new BasicAuthInterceptor(cloudantApiKey + ":" + cloudantApiPw)
						).proxyURL(new URL("http://" + httpProxy.getHostPort())).build();
				db = client.database(dbName, false);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new DatabaseException();
		}

	}

	/**
	 * Creates and configures a file handler for rotating logs, once for the process. Max size is
	 * 5MB with a max rotate count of 5.
	 */
	private static synchronized void configureLogger() {
		if (CLOUDANT_LIBRARY_LOGGER.getHandlers().length > 0) {
			return;
		}
		try {
			// Allows up to 5 files of 5 * 1024 * 1024 = 5,242,880 bytes each. %u and %g are the
			// unique and generation numbers in the file pattern.
			Handler fileHandler = new FileHandler(CLOUDANT_LOG_FILE_PATTERN, CLOUDANT_LOG_SIZE, ROTATE_COUNT);
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new SimpleFormatter());
			// Captures the java.util.logging output of the com.cloudant library, which is separate
			// from the SLF4J LOGGER.
			CLOUDANT_LIBRARY_LOGGER.addHandler(fileHandler);
			CLOUDANT_LIBRARY_LOGGER.setLevel(Level.ALL);
		} catch (SecurityException | IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Checks if the given string is null or empty.
	 *
	 * @param k string to check
	 * @return true if null or empty, false otherwise
	 */
	private boolean nullOrEmpty(String k) {
		return k == null || k.isEmpty();
	}

	/**
	 * Fetches the cloud connector configuration file from the main db.
	 *
	 * @return the configuration file as string, or null if it could not be fetched
	 * @throws IOException if closing the stream fails
	 */
	private String fetchConfig() throws IOException {
		InputStream inputStream = null;

		// Without a configured database (-f) there is nothing to fetch.
		if (db == null) {
			return null;
		}

		try {
			// A NoDocumentException leaves inputStream null, so the finally block closes nothing.
			inputStream = db.find(CONFIG_FILE_ID);
			return CharStreams.toString(new InputStreamReader(inputStream, "UTF-8"));
		} catch (NoDocumentException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		} catch (CouchDbException e) {
			LOGGER.error(e.getMessage(), e);
			if (e.getCause() != null && e.getCause() instanceof IOException) {
				LOGGER.info("IOException cause caught.");
				IOException ioe = (IOException) e.getCause();
				// A proxy authentication failure is raised as DatabaseException, so callers can
				// tell it apart from a missing or unreadable document, which gives null.
				if (ioe.getMessage().contains("Failed to authenticate with proxy")) {
					throw new DatabaseException("Failed to authenticate with proxy");
				} else {
					return null;
				}
			} else if (e.getCause() != null && e.getCause() instanceof ConnectException &&
					e.getCause().getMessage().contains("Failed to connect to")) {
				throw new DatabaseException("Failed to connect to");
			} else {
				return null;
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Sends back a task document id list from the main db.
	 *
	 * @return list of task document ids
	 * @throws IOException if something goes wrong
	 */
	public List<String> fetchTaskIDList() throws IOException {
		// Lists every document id in one request and keeps those starting with "task-". Returns an
		// empty list if none match.
		List<String> allDocIds = db.getAllDocsRequestBuilder().build().getResponse().getDocIds();
		List<String> taskDocIds = new ArrayList<>();
		for(String s : allDocIds) {
			if (s.startsWith("task-")) {
				taskDocIds.add(s);
			}
		}
		LOGGER.info("[TASK]: Task document IDs from main db: " + Arrays.toString(taskDocIds.toArray()));
		return taskDocIds;
	}

	/**
	 * Fetches a task from the db with the given task file id.
	 *
	 * @param taskFileID task file id
	 * @return the task returned in string format, or null if it could not be fetched
	 * @throws IOException if closing the stream fails
	 */
	public String fetchTask(String taskFileID) throws IOException {
		InputStream inputStream = null;

		try {
			// Follows the same null-versus-exception rules as fetchConfig.
			inputStream = db.find(taskFileID);
			return CharStreams.toString(new InputStreamReader(inputStream, "UTF-8"));
		} catch (NoDocumentException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		} catch (CouchDbException e) {
			LOGGER.error(e.getMessage(), e);
			if (e.getCause() != null && e.getCause() instanceof IOException) {
				IOException ioe = (IOException) e.getCause();
				if (ioe.getMessage().contains("Failed to authenticate with proxy")) {
					throw new DatabaseException("Failed to authenticate with proxy");
				} else {
					return null;
				}
			} else if (e.getCause() != null && e.getCause() instanceof ConnectException &&
					e.getCause().getMessage().contains("Failed to connect to")) {
				throw new DatabaseException("Failed to connect to");
			} else {
				return null;
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
	/**
	 * Update the configuration file of the tasks.
	 *
	 * @param newConfigJson the new configuration file.
	 */
	public Response updateTasks(JSONObject newConfigJson) {
		// Converted to Gson because db.update serialises through Gson. The object needs _id and
		// the current _rev, and a stale _rev fails with a conflict.
		JsonObject gson = new JsonParser().parse(newConfigJson.toString()).getAsJsonObject();
		return db.update(gson);
	}


	/**
	 * Gets the cloud connector config file from Cloudant and returns a wrapper object that
	 * holds its content and its revision.
	 *
	 * @return the CloudConnectorConfig object, or null if the config could not be fetched
	 */
	public CloudConnectorConfig getCloudConnectorConfig() {
		LOGGER.info("Fetching new config file from cloudant");

		try {
			String newConfig = fetchConfig();
			if (newConfig == null) {
				return null;
			}
			JSONObject newConfigJson = new JSONObject(newConfig);
			// A document without _rev makes get throw JSONException, which the catch below does
			// not handle.
			String revision = (String) newConfigJson.get("_rev");
			return new CloudConnectorConfig(revision, newConfigJson);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			LOGGER.info("Returning null...failed to fetch config");
			return null;
		}
	}

	/**
	 * Wrapper class which holds the cloud connector config file's content and its revision.
	 *
	 */
	public class CloudConnectorConfig {

		private String revision;
		private JSONObject config;

		/**
		 * This is a non-static inner class, so creating one needs an enclosing Cloudant instance.
		 */
		public CloudConnectorConfig(String revision, JSONObject config) {
			this.revision = revision;
			this.config = config;
		}

		public String getRevision() {
			return revision;
		}

		public JSONObject getConfigAsJSON() {
			return config;
		}

	}
	/**
	 * Downloads the attachments of the filebeat certificates document from Cloudant.
	 *
	 * @return certificates from Cloudant as map based on attachment names
	 */
	public Map<String, String> getCertificate() {

		LOGGER.info("Fetching certificates from Cloudant..");
		Map<String, String> ret = new HashMap<>();
		// Params().attachments() returns each attachment body inline as Base64 in getData().
		Document d = db.find(Document.class, "filebeatCertificates", new Params().attachments());
		Map<String, Attachment> attachments = d.getAttachments();
		for (Map.Entry<String,Attachment> entry : attachments.entrySet()) {
			String key = entry.getKey();
			Attachment attachment = entry.getValue();
			String base64encodedAttachment = attachment.getData();
			if(base64encodedAttachment != null){
				LOGGER.info("Data for {} valid.",key);
			}
			// Map keys are attachment names. Bytes are decoded with the platform default charset.
			byte[] bytes = Base64.decodeBase64(base64encodedAttachment);
			String data = new String(bytes);
			ret.put(key,data);
		}
		return ret;

	}

	/**
	 * Returns the main db mapped by the connector.
	 *
	 * @return main db
	 */
	public Database getMainDataBaseInstance() {
		// Null until a constructor or configure call has completed init.
		return db;
	}
}
