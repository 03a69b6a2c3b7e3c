/*
 * Starts the connector from command-line arguments. It checks optional HTTP and SOCKS proxies,
 * then gets a configuration file either from a local path or, with a key, by verifying the key
 * against a portal and pulling the configuration from the database. It then either runs a one-off
 * setup or starts two worker threads. One shared status object records progress, and failures
 * become specific states by matching exception message text in a chain of handlers, falling back
 * to an invalid-key or invalid-config state depending on the flag. Proxies must be resolved before
 * the configuration is fetched, because the HTTP proxy carries the portal and database calls.
 */
package app;

import client.HMCRESTClient;
import client.NovalinkRESTClient;
import client.RESTClient;

import configuration.BlacklistManager;

import database.Cloudant;

import exceptions.DatabaseException;
import exceptions.InvalidProxyException;
import exceptions.NoCloudConnectorConfigurationFileException;

import http.HttpUtils;
import http.ProxyBean;

import java.io.File;
import java.io.IOException;
import java.net.Proxy.Type;
import java.util.HashMap;
import java.util.Map;

import model.HMC;
import model.IBMPowerManagementEntity;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rest.model.ManagementConsole;

import status.CloudConnectorStatus;
import status.State;
import status.Status;

import util.FileUtil;
import util.HMCAdapterUtil;
import util.NetworkUtil;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class Application {

	private static final Logger LOGGER = LoggerFactory.getLogger(Application.class);

	/**
	 * Number of retries after the first XSRF request, so up to six GET requests are made in total.
	 */
	private static final int NUMBER_OF_ATTEMPTS = 5;
	private static final Type HTTP_TYPE = Type.HTTP;
	private static final Type SOCKS_TYPE = Type.SOCKS;
	/**
	 * Seven means mode, config flag and config value followed by two flag/value proxy pairs; five
	 * allows one pair.
	 */
	private static final int TWO_PROXY_ARG_LENGTH = 7;
	private static final int ONE_PROXY_ARG_LENGTH = 5;
	private static final int KEY_TOKENS = 2;
	/**
	 * Delay in milliseconds between login attempts in getRESTClient.
	 */
	private static final int SLEEP_TIME = 10000;
	private static final String XSRF_TOKEN = "XSRF-TOKEN";

	private static final String INVALID_CONFIG_FILE = "The configuration file does not exist, is not readable, or is empty.";

	private static final String NO_FLAG_OR_VALUE_GIVEN_ERROR = "No flag or value given.";
	private static final String INVALID_DB_ERROR = "Could not establish connection with database.";
	private static final String INVALID_SOCKS_PROXY_PROVIDED_ERROR = "Invalid socks proxy provided.";
	private static final String INVALID_HTTP_PROXY_PROVIDED_ERROR = "Invalid http proxy provided";
	private static final String FAILED_TO_RETRIEVE_XSRF_TOKEN_ERROR = "Failed to retrieve XSRF token..";

	public static final String ROOT_PATH = "/opt/hmc-next/cloud-connector";
	private static final String DEFAULT_CONFIG_FILE_NAME = ROOT_PATH + "/cloud-connector.config";
	
	public static final String CLOUD_CONNECTOR_BIN = ROOT_PATH + "/bin";
	
	public final static String DATA_DIRECTORY = ROOT_PATH + "/data";
	public final static String DEV_MODE_FLAG = DATA_DIRECTORY + "/enable_dev_mode";
	
	public static final String SAVE_DIRECTORY_ROOT = "/var/log/hmc-next";

	private static final String USAGE_DAEMON = "Usage daemon: java -jar cloud-conn.jar [-daemon] [-f/-k config_file/key] [--socks ip:port] [--http ip:port]";
	private static final String USAGE_SETUP = "Usage setup: java -jar cloud-conn.jar [-setup] [-f/-k config_file/key] [--socks ip:port] [--http ip:port]";
	private static final int MIN_ARG_LENGTH = 3;
	private static final String RUN_AS_DAEMON = "-daemon";
	private static final String RUN_SETUP = "-setup";
	private static final String KEY_FLAG = "-k";

	private static final int ARG_INDEX_FOR_CONFIG_OR_KEY_FLAG = 1;

	private static final int ARG_INDEX_FOR_FILENAME_OR_SPACEID = 2;

	private static final String SOCKS_PROXY_FLAG = "--socks";

	/**
	 * Proxy flags sit at index 3 and 5 and their values at 4 and 6; index 5 has no constant
	 * because the second flag is never read.
	 */
	private static final int ARG_INDEX_FOR_PROXY_FLAG_1 = 3;

	private static final int ARG_INDEX_FOR_PROXY_VALUE_1 = 4;

	private static final int ARG_INDEX_FOR_PROXY_VALUE_2 = 6;

	private static final String DAEMON_THREAD_NAME = "cloud_connector_runnable";
	private static final String TASKS_THREAD_NAME = "tasks_runnable";

	/**
	 * Every error handler, runSetup, runDaemon and the shutdown hook write their state through
	 * this one shared object.
	 */
	public static final Status cloudConnectorStatus = new CloudConnectorStatus();

	public static final BlacklistManager blackListManager = new BlacklistManager();
	
	public static final Cloudant database = new Cloudant();

	private Application() {}

	public static void main(final String[] args) {

		// The TLS properties are set first so they are in place before any HTTP client or database
		// connection is created later in main.
		System.setProperty("https.protocols", "TLSv1.2");
		System.setProperty("jdk.tls.client.protocols", "TLSv1.2");
		System.setProperty("com.ibm.jsse2.overrideDefaultTLS", "true");

		LOGGER.info("Initializing cloud connector...");
		LOGGER.info("List of args: ");

		// only flags are logged; values may hold keys or proxy credentials
		for (String arg : args) {
			LOGGER.info(arg.startsWith("-") ? arg : "****");
		}

		cloudConnectorStatus.setState(State.INIT);

		// Fewer than three args means no mode, flag and value, so both usages are printed and the
		// process exits with status 0.
		if (args.length < MIN_ARG_LENGTH) {
			LOGGER.info(USAGE_DAEMON);
			LOGGER.info(USAGE_SETUP);
			System.exit(0);
		}

		String mode = args[0];
		String configFlag = args[ARG_INDEX_FOR_CONFIG_OR_KEY_FLAG];
		String configValue = args[ARG_INDEX_FOR_FILENAME_OR_SPACEID];

		File f;

		try {

			Map<Type, ProxyBean> proxyMap = null;
			// Exactly three args means no proxies; four or six args still reach setupProxies but
			// get an empty map back, so they run as if no proxy were given.
			if (args.length > MIN_ARG_LENGTH) {
				LOGGER.info("Args length: " + args.length);
				proxyMap = setupProxies(args);
			} else {
				LOGGER.info("No proxies defined.");
			}

			ProxyBean httpProxy = null;
			// Only the HTTP proxy is used for fetching the configuration; a SOCKS proxy is passed
			// on to setup alone.
			if (proxyMap != null && (httpProxy = proxyMap.get(HTTP_TYPE)) != null) {
				f = init(configFlag, configValue, httpProxy); // save the configuration file from the database;
			} else {
				f = init(configFlag, configValue, null);
			}

			// A mode other than -daemon or -setup does nothing beyond loading the configuration,
			// and main falls through to its exit log.
			if (RUN_AS_DAEMON.equals(mode)) {
				LOGGER.info("Running as daemon..");
				// The hook is registered before the threads start, so a shutdown during startup
				// still moves ACTIVE or INIT to INACTIVE.
				registerShutdownHookDaemon();

				if (args.length < MIN_ARG_LENGTH) {
					LOGGER.info(USAGE_DAEMON);
					System.exit(0);
				}

				// runDaemon returns once both threads are started, and the JVM then stays up on
				// those threads after main logs that it is exiting.
				runDaemon(f);

			} else if (RUN_SETUP.equals(mode)) {

				LOGGER.info("Running setup..");

				if (args.length < MIN_ARG_LENGTH) {
					LOGGER.info(USAGE_SETUP);
					System.exit(0);
				}

				ProxyBean socksProxy;
				// Each branch forwards the same two values, so a missing proxy reaches runSetup as
				// null.
				if (proxyMap != null && (socksProxy = proxyMap.get(SOCKS_TYPE)) != null) {
					if (httpProxy == null) {
						runSetup(f, socksProxy, null);
					} else {
						runSetup(f, socksProxy, httpProxy);
					}
				} else {
					if (httpProxy == null) {
						runSetup(f, null, null);
					} else {
						runSetup(f, null, httpProxy);
					}
				}
			}
		} catch (NoCloudConnectorConfigurationFileException e) {
			String msg = e.getMessage();
			LOGGER.error(msg, e);
			noConfigErrorHandler(configFlag, msg);

		} catch (InvalidProxyException e) {
			String msg = e.getMessage();
			LOGGER.error(msg, e);
			invalidProxyErrorHandler(configFlag, msg);

		} catch (DatabaseException e) {
			String msg = e.getMessage();
			LOGGER.error(msg, e);
			databaseErrorHandler(configFlag, msg);

		} catch (Exception e) {
			// The state is set before logging; with the flag -k this gives INVALID_KEY, with
			// anything else INVALID_CONFIG.
			defaultErrorHandler(configFlag);
			LOGGER.error(e.getMessage(), e);
		}

		LOGGER.info("Main exiting.");
	}

	/**
	 * Maps database failure text to proxy states; a message matching neither phrase falls back to
	 * the flag-based default.
	 */
	private static void databaseErrorHandler(final String configFlag, final String msg) {
		if (msg.contains("Failed to authenticate with proxy")) {
			cloudConnectorStatus.setState(State.INVALID_HTTP_PROXY_CREDS);
		} else if (msg.contains("Failed to connect to")) {
			cloudConnectorStatus.setState(State.UNREACHABLE_HTTP_PROXY);
		} else {
			defaultErrorHandler(configFlag);
		}
	}

	/**
	 * Matches the exact messages that setupProxy throws; the checks run in order, so the first
	 * phrase found decides the state.
	 */
	private static void invalidProxyErrorHandler(final String configFlag, final String msg) {
		if (msg.contains(INVALID_SOCKS_PROXY_PROVIDED_ERROR)) {
			cloudConnectorStatus.setState(State.INVALID_SOCKS_PROXY);
		} else if (msg.contains(INVALID_HTTP_PROXY_PROVIDED_ERROR)) {
			cloudConnectorStatus.setState(State.INVALID_HTTP_PROXY);
		} else if (msg.contains("Invalid http proxy credentials")) {
			cloudConnectorStatus.setState(State.INVALID_HTTP_PROXY_CREDS);
		} else if (msg.contains("Invalid socks proxy credentials")) {
			cloudConnectorStatus.setState(State.INVALID_SOCKS_PROXY_CREDS);
		} else if (msg.contains("The http proxy is unreachable")) {
			cloudConnectorStatus.setState(State.UNREACHABLE_HTTP_PROXY);
		} else if (msg.contains("The socks proxy is unreachable")) {
			cloudConnectorStatus.setState(State.UNREACHABLE_SOCKS_PROXY);
		} else {
			defaultErrorHandler(configFlag);
		}
	}

	/**
	 * Matches the messages getXSRFToken throws once its retries are used up, e.g. "Proxy
	 * Authentication Required" becomes INVALID_HTTP_PROXY_CREDS.
	 */
	private static void noConfigErrorHandler(final String configFlag, final String msg) {
		if (msg.contains("Connection timed out")) {
			cloudConnectorStatus.setState(State.UNREACHABLE_HTTP_PROXY);
		} else if (msg.contains("Proxy Authentication Required")) {
			cloudConnectorStatus.setState(State.INVALID_HTTP_PROXY_CREDS);
		} else if (msg.contains(FAILED_TO_RETRIEVE_XSRF_TOKEN_ERROR)) {
			cloudConnectorStatus.setState(State.UNREACHABLE_PORTAL);
		} else {
			defaultErrorHandler(configFlag);
		}
	}

	/**
	 * Any flag other than -k, including -f, counts as a config-file run.
	 */
	private static void defaultErrorHandler(final String configFlag) {
		if (KEY_FLAG.equals(configFlag)) {
			cloudConnectorStatus.setState(State.INVALID_KEY);
		} else {
			cloudConnectorStatus.setState(State.INVALID_CONFIG);
		}
	}

	/**
	 * The expected argument layout is: mode, -f/-k, value, proxy flag, proxy value, and optionally
	 * a second proxy flag and value. Any flag other than --socks at index 3 is taken as HTTP, and
	 * a second proxy is always the other type. The flag at index 5 is not read. Lengths other than
	 * 5 or 7 return an empty map, which means no proxies.
	 */
	private static Map<Type, ProxyBean> setupProxies(String[] args) throws InvalidProxyException {
		LOGGER.info("[PROXY] Configuring proxies...");
		Map<Type, ProxyBean> ret = new HashMap<>();
		if (args.length == ONE_PROXY_ARG_LENGTH) {
			LOGGER.info("[PROXY] Configuring one proxy...");
			String proxyType = args[ARG_INDEX_FOR_PROXY_FLAG_1];
			if (proxyType.equals(SOCKS_PROXY_FLAG)) {
				LOGGER.info("[PROXY] Configuring SOCKS proxy...");
				ProxyBean socksProxy = setupProxy(args[ARG_INDEX_FOR_PROXY_VALUE_1], SOCKS_TYPE);
				ret.put(SOCKS_TYPE, socksProxy);

			} else {
				LOGGER.info("[PROXY] Configuring HTTP proxy...");
				ProxyBean httpProxy = setupProxy(args[ARG_INDEX_FOR_PROXY_VALUE_1], HTTP_TYPE);
				ret.put(HTTP_TYPE, httpProxy);
			}
		} else if (args.length == TWO_PROXY_ARG_LENGTH) {

			LOGGER.info("[PROXY] Configuring two proxies...");
			String proxyType = args[ARG_INDEX_FOR_PROXY_FLAG_1];
			if (proxyType.equals(SOCKS_PROXY_FLAG)) {
				LOGGER.info("Configuring SOCKS 1/2...");
				ProxyBean socksProxy = setupProxy(args[ARG_INDEX_FOR_PROXY_VALUE_1], SOCKS_TYPE);
				ret.put(SOCKS_TYPE, socksProxy);

				LOGGER.info("[PROXY] Configuring HTTP 2/2");
				ProxyBean httpProxy = setupProxy(args[ARG_INDEX_FOR_PROXY_VALUE_2], HTTP_TYPE);
				ret.put(HTTP_TYPE, httpProxy);
			} else {
				LOGGER.info("[PROXY] Configuring HTTP 1/2...");
				ProxyBean httpProxy = setupProxy(args[ARG_INDEX_FOR_PROXY_VALUE_1], HTTP_TYPE);
				ret.put(HTTP_TYPE, httpProxy);

				LOGGER.info("[PROXY] Configuring SOCKS 2/2...");
				ProxyBean socksProxy = setupProxy(args[ARG_INDEX_FOR_PROXY_VALUE_2], SOCKS_TYPE);
				ret.put(SOCKS_TYPE, socksProxy);
			}
		}

		LOGGER.info("[PROXY] Configuration complete...");
		return ret;
	}

	/**
	 * Checks one proxy spec, "host:port" or "user:encodedPassword@host:port", and returns it only
	 * once it is both reachable and accepted by authentication; each failure throws an
	 * InvalidProxyException whose message invalidProxyErrorHandler maps to a state.
	 */
	private static ProxyBean setupProxy(final String proxyIpPort, final Type proxyType) throws InvalidProxyException {

		// credentials before '@' are not logged
		LOGGER.info("[PROXY] Processing {} proxy: {}", proxyType, proxyIpPort.substring(proxyIpPort.lastIndexOf('@') + 1));

		boolean isHttp = proxyType.equals(HTTP_TYPE);

		// Syntax is checked first; a spec NetworkUtil rejects throws the type-specific
		// invalid-proxy message without any network call.
		if (NetworkUtil.isValidUri(proxyIpPort)) {

			ProxyBean proxy = null;

			if (proxyIpPort.contains("@")) {
				// so the proxy passed in contains credentials
				String[] tokens = proxyIpPort.split("@");
				String[] authPortion = tokens[0].split(":");
				String username = authPortion[0];
				String password = authPortion[1];
				String hostPort = tokens[1];

				// if we have credentials, password will be encoded so we need to decode it
				password = HMCAdapterUtil.decrypt(new String(Base64.decodeBase64(password)));

				proxy = new ProxyBean(proxyType, hostPort, username, password);
			} else {
				proxy = new ProxyBean(proxyType, proxyIpPort);
			}

			// Reachability is tested before credentials, so a down proxy is reported as
			// unreachable rather than as having bad credentials.
			if (!proxy.isReachable()) {
				if (isHttp) {
					throw new InvalidProxyException("The http proxy is unreachable");
				}
				throw new InvalidProxyException("The socks proxy is unreachable");
			}

			LOGGER.info("[PROXY] Proxy is reachable.");

			// Authentication is checked even for a proxy built without credentials; the result for
			// that case is decided inside ProxyBean.
			if (isHttp && !proxy.isAuthenticationValid(Type.HTTP)) {
				throw new InvalidProxyException("Invalid http proxy credentials");
			} else if (!isHttp && !proxy.isAuthenticationValid(Type.SOCKS)) {
				throw new InvalidProxyException("Invalid socks proxy credentials");
			}

			LOGGER.info("[PROXY] Authentication succeeded");

			return proxy;
		}
		if (isHttp) {
			throw new InvalidProxyException(INVALID_HTTP_PROXY_PROVIDED_ERROR);
		}
		throw new InvalidProxyException(INVALID_SOCKS_PROXY_PROVIDED_ERROR);
	}

	/**
	 * Returns the configuration file only when FileUtil.isFileValid accepts it; in -k mode the
	 * file has already been written to the default path by then.
	 */
	private static File init(final String configFlag, final String configValue, final ProxyBean httpProxy)
			throws NoCloudConnectorConfigurationFileException, IOException {

		File f = getCloudConnectorConfigurationFile(configFlag, configValue, httpProxy); // save the configuration file from
																							// the database;

		if (!FileUtil.isFileValid(f)) {
			throw new NoCloudConnectorConfigurationFileException(INVALID_CONFIG_FILE);
		}

		return f;
	}

	/**
	 * Picks the Setup constructor that matches which proxies are present, using the one-argument
	 * form when neither is. If Setup reports an error afterwards, the status becomes INACTIVE;
	 * otherwise this method leaves it unchanged.
	 */
	private static void runSetup(final File f, final ProxyBean socksProxy, final ProxyBean httpProxy)
			throws NoCloudConnectorConfigurationFileException {

		Setup setup;

		if (socksProxy == null) {
			if (httpProxy == null) {
				setup = new Setup(f);
			} else {
				setup = new Setup(f, null, httpProxy);
			}
		} else {
			if (httpProxy == null) {
				setup = new Setup(f, socksProxy, null);
			} else {
				setup = new Setup(f, socksProxy, httpProxy);
			}
		}

		setup.run();
		if (setup.isError()) {
			LOGGER.info("Setup had an error. Setting state to inactive.");
			cloudConnectorStatus.setState(State.INACTIVE);
		}
	}

	/**
	 * Both runnables share one console and one REST client, and getRESTClient blocks until login
	 * succeeds, so neither thread starts before then. An IOException sets INACTIVE; if it comes
	 * from the TasksRunnable constructor, the first thread is already running.
	 */
	private static void runDaemon(final File f) throws NoCloudConnectorConfigurationFileException {

		try {

			IBMPowerManagementEntity console = new HMC();
			RESTClient restClient = getRESTClient(console);

			CloudConnectorRunnable ccRunnable = new CloudConnectorRunnable(f, console, restClient);
			spawnThread(ccRunnable, DAEMON_THREAD_NAME);

			TasksRunnable tasksRunnable = new TasksRunnable(console, restClient);
			spawnThread(tasksRunnable, TASKS_THREAD_NAME);

		} catch (IOException e) {
			cloudConnectorStatus.setState(State.INACTIVE);
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * For the HMC console type it retries login every SLEEP_TIME ms with no limit, setting
	 * UNREACHABLE_HMC_API once after the first failure and not resetting it here on success. It
	 * then reads the console's MTMS and stores it as the console's unique identifier; a null
	 * result is only logged.
	 */
	private static RESTClient getRESTClient(IBMPowerManagementEntity console) {

		RESTClient restClient;

		if (console instanceof HMC) {
			restClient = new HMCRESTClient(console);
			boolean isAuthenticated = restClient.login();
			if (!isAuthenticated) {
				cloudConnectorStatus.setState(State.UNREACHABLE_HMC_API);
			}

			while (!isAuthenticated) {
				sleep();
				isAuthenticated = restClient.login();
			}

			ManagementConsole mc = ((HMCRESTClient) restClient).fetchManagementConsole();
			if (mc != null) {
				String mtms = mc.getMtms().toString();
				console.setUniqueIdentifier(mtms);
			} else {
				LOGGER.error("Could not fetch management console.");
			}

		} else {
			// Any other console type gets a NovalinkRESTClient with no login attempt here.
			restClient = new NovalinkRESTClient();
		}
		return restClient;
	}

	/**
	 * An interruption is logged and swallowed, so the login loop simply tries again sooner.
	 */
	private static void sleep() {
		try {
			LOGGER.info("Sleeping for 10 seconds during authentication attempts");
			Thread.sleep(SLEEP_TIME);
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	private static void spawnThread(Runnable r, String name) {
		// Threads are created without setDaemon, so they inherit the main thread's non-daemon
		// status and keep the JVM running.
		Thread t = new Thread(r);
		t.setName(name);
		t.start();
	}

	/**
	 * With -k, the key yields credentials, the database is configured, and its configuration is
	 * written as JSON to DEFAULT_CONFIG_FILE_NAME, which is returned. With any other flag, the
	 * value is taken as the file path and the default file object is discarded.
	 */
	private static File getCloudConnectorConfigurationFile(final String flag, final String value, final ProxyBean httpProxy)
			throws NoCloudConnectorConfigurationFileException, IOException {

		LOGGER.info("[STARTUP] flag = {}", flag);
		File f = new File(DEFAULT_CONFIG_FILE_NAME);

		if (flag == null || value == null) {
			throw new NoCloudConnectorConfigurationFileException(NO_FLAG_OR_VALUE_GIVEN_ERROR);
		} else if (KEY_FLAG.equals(flag)) {
			LOGGER.info("[STARTUP] Running with -k flag");
			String base64EncodedCreds = getCloudantCredentials(value, httpProxy);

			// Null also comes back when getCloudantCredentials caught an IOException, so network
			// errors at that stage surface as an invalid API key too.
			if (base64EncodedCreds == null || base64EncodedCreds.isEmpty()) {
				throw new NoCloudConnectorConfigurationFileException("The API key provided was invalid.");
			}

			// The database connection goes through the HTTP proxy when one was given.
			if (httpProxy != null) {
				database.configure(base64EncodedCreds, httpProxy);
			} else {
				database.configure(base64EncodedCreds);
			}

			Cloudant.CloudConnectorConfig config = database.getCloudConnectorConfig();

			// This message matches no phrase in noConfigErrorHandler, so in -k mode it ends as
			// INVALID_KEY.
			if (config == null) {
				throw new NoCloudConnectorConfigurationFileException(INVALID_DB_ERROR);
			}
			
			String configAsString = config.getConfigAsJSON().toString();

			FileUtil.writeToFile(f, configAsString);

		} else {
			LOGGER.info("[STARTUP] Running with -f, will get configuration from filesystem.");
			f = getCloudConnectorConfigurationFile(value);
		}

		return f;
	}

	/**
	 * The first key token is the secret sent in the POST body, and the second is the host of the
	 * verify URL. An XSRF token is fetched with a GET, then the secret is POSTed with that token
	 * to the same URL. The response body is returned as the encoded database credentials.
	 */
	private static String getCloudantCredentials(final String value, final ProxyBean httpProxy)
			throws NoCloudConnectorConfigurationFileException {

		String[] tokens = decodeKey(value);
		String url = "https://" + tokens[1] + "/api/verifyApiKey";
		LOGGER.info("Portal URL to verify and get XSRF from: " + url);

		String randomString = tokens[0];

		LOGGER.info("Verifying user provided key");

		String base64encoded = null;

		try {
			File devMode = new File(DEV_MODE_FLAG);

			HttpClient client;
			// Dev mode is switched on by the mere existence of the marker file under
			// DATA_DIRECTORY; its contents are not read.
			if (devMode.exists()) {
				LOGGER.info("Running client in DEV mode");
				client = HttpUtils.getOutboundHttpClient(httpProxy, true);
			} else {
				LOGGER.info("Running client in PROD mode");
				client = HttpUtils.getOutboundHttpClient(httpProxy, false);
			}

			String xsrf = getXSRFToken(client, url, NUMBER_OF_ATTEMPTS);
			LOGGER.info("XSRF token from portal: " + xsrf);

			base64encoded = getBase64EncodedKey(randomString, url, client, xsrf);

			return base64encoded;
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return base64encoded;
	}

	/**
	 * Retries by recursion, calling itself with retries minus one and no delay. With 5, the calls
	 * run with 5, 4, 3, 2, 1 and 0, so at most six GETs are made, and a failure at 0 throws.
	 */
	private static String getXSRFToken(HttpClient client, String url, int retries)
			throws NoCloudConnectorConfigurationFileException {

		String xsrf = null;

		HttpGet request = new HttpGet(url);

		try {

			HttpResponse response = client.execute(request);

			if (response == null || response.getFirstHeader(XSRF_TOKEN) == null) {
				
				LOGGER.info("Response is null or no header found.");
				if (response != null) {
					// BasicResponseHandler throws HttpResponseException, an IOException, for a
					// status of 300 or above, so an error status lands in the catch below and is
					// retried there.
					String responseString = new BasicResponseHandler().handleResponse(response);
					LOGGER.info(responseString);
				}
				if (retries != 0) {
					LOGGER.info("Retrying..");
					return getXSRFToken(client, url, --retries);
				} else {
					throw new NoCloudConnectorConfigurationFileException(FAILED_TO_RETRIEVE_XSRF_TOKEN_ERROR);
				}
			}

			xsrf = response.getFirstHeader(XSRF_TOKEN).getValue();

			if (xsrf == null) {
				LOGGER.info("XSRF token is null.");
				if (retries != 0) {
					LOGGER.info("Retrying...");
					return getXSRFToken(client, url, --retries);
				} else {
					throw new NoCloudConnectorConfigurationFileException(FAILED_TO_RETRIEVE_XSRF_TOKEN_ERROR);
				}
			}
			HttpEntity entity = response.getEntity();
			// The entity is consumed so the connection can be reused by the later POST on the same
			// client.
			EntityUtils.consume(entity);
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so the contains checks below never
			// see a null.
			String message = String.valueOf(e.getMessage());
			LOGGER.error(message, e);
			if (retries != 0) {
				LOGGER.info("Retrying..");
				return getXSRFToken(client, url, --retries);
			} else {
				// After the last retry, the error is narrowed to one of three texts that
				// noConfigErrorHandler recognizes; "Connection refused" is reported as a timeout
				// as well.
				if ((message.contains("Connection timed out")) || (message.contains("Connection refused"))) {
					throw new NoCloudConnectorConfigurationFileException("Connection timed out");
				} else if (message.contains("Proxy Authentication Required")) {
					throw new NoCloudConnectorConfigurationFileException("Proxy Authentication Required");
				} else {
					throw new NoCloudConnectorConfigurationFileException(FAILED_TO_RETRIEVE_XSRF_TOKEN_ERROR);
				}
			}
		}
		return xsrf;
	}

	/**
	 * Posts {"key": randomString} with the XSRF token header and returns the body minus its first
	 * and last character, e.g. "abc" with its quotes becomes abc. A null response or entity gives
	 * null, and an empty body is returned as it is.
	 */
	private static String getBase64EncodedKey(String randomString, String url, HttpClient client, String xsrf)
			throws IOException, ClientProtocolException {

		String base64encoded = null;
		JSONObject json = new JSONObject();
		json.put("key", randomString);
		HttpPost postRequest = new HttpPost(url);
		postRequest.addHeader(new BasicHeader("x-xsrf-token", xsrf));
		postRequest.setHeader("Content-Type", "application/json");
		HttpEntity body = new StringEntity(json.toString());
		postRequest.setEntity(body);

		HttpResponse postResponse = client.execute(postRequest);
		if (postResponse != null) {
			HttpEntity responseEntity = postResponse.getEntity();
			if (responseEntity != null) {
				base64encoded = EntityUtils.toString(responseEntity);
				if (base64encoded != null && !base64encoded.isEmpty()) {
					base64encoded = base64encoded.substring(1, base64encoded.length() - 1);
				}
			}
		}
		return base64encoded;
	}

	/**
	 * Only wraps the given path; its validity is checked later in init.
	 */
	private static File getCloudConnectorConfigurationFile(String filename) {
		return new File(filename);
	}

	/**
	 * The key must Base64-decode to exactly two ':'-separated parts: "a:b" yields ["a","b"], while
	 * "a:b:c" throws, and so does "a:", because split drops the trailing empty token.
	 */
	private static String[] decodeKey(String value) throws NoCloudConnectorConfigurationFileException {
		byte[] keyBytes = Base64.decodeBase64(value);
		String decodedKey = new String(keyBytes);
		String[] tokens = decodedKey.split(":");
		if (tokens.length != KEY_TOKENS) {
			throw new NoCloudConnectorConfigurationFileException("Invalid key size.");
		}
		return tokens;
	}

	/**
	 * Only the daemon path registers this hook. On shutdown it changes ACTIVE or INIT to INACTIVE
	 * and leaves any error state as it is, so the last failure stays visible.
	 */
	private static void registerShutdownHookDaemon() {
		final State active = State.ACTIVE;
		final State init = State.INIT;
		final State inactive = State.INACTIVE;
		
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				LOGGER.info("Shutting down cloud connector...");
				if (cloudConnectorStatus.getState().equals(active) || cloudConnectorStatus.getState().equals(init)) {
					cloudConnectorStatus.setState(inactive);
				}
			}
		});
	}
}
