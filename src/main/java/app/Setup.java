/*
 * Sets up the cloud connector from a JSON config file. The constructor parses the file into an
 * account, its credential, its enabled applications and database credential, and the optional
 * proxies. run() then takes three steps in order. It writes certificates fetched from the database
 * into the filebeat SSL directory. It creates a log directory and an owner-only stub JSON file for
 * each application. It rewrites filebeat.yml so that it ships the configured logs, one input per
 * application and three fixed connector files to the logstash host over SSL. IOExceptions in the
 * constructor, the certificate step and the YAML rewrite are logged and set the flag that
 * isError() reports.
 */
package app;

import configuration.Blacklist;
import configuration.CloudApplication;
import configuration.CloudConnectorConfigurationParser;

import database.Cloudant;
import database.DatabaseCredential;

import http.ProxyBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import user.Account;
import user.Credential;

import util.FileUtil;
import util.JSONUtil;

/**
 * This class does the initial setup for the cloud connector:
 * it fetches the certificates, creates the app log directories
 * and configures filebeat.
 *
 */

public class Setup {

	private static final Logger LOGGER = LoggerFactory.getLogger(Setup.class);

	private static final String FILEBEAT_CONFIG = "/opt/hmc-next/cloud-connector/filebeat/config/filebeat.yml";
	private static final String CERT_DIR = "/opt/hmc-next/cloud-connector/filebeat/config/ssl";
	private static final String FILEBEAT_SSL_PREFIX = "/opt/hmc-next/cloud-connector/filebeat/config/ssl/hmcnext.logstash";
	private static final String KEY_EXT = ".key";
	private static final String CRT_EXT = ".crt";

	/**
	 * The same .crt file is written into the logstash output both as the only certificate
	 * authority and as the client certificate, with the matching .key as the client key.
	 */
	private static final String HMCNEXT_SSL_CERT = FILEBEAT_SSL_PREFIX + CRT_EXT;
	private static final String HMCNEXT_SSL_KEY = FILEBEAT_SSL_PREFIX + KEY_EXT;

	/**
	 * Glob added as a second path only to an input whose document type equals "Performance",
	 * ignoring case.
	 */
	private static final String OS_METRICS_PATH ="/data/pcm/utilization/lpar/lpar_os_metric_*";

	/**
	 * Document types of the three fixed inputs that modifyYaml appends after the per-application
	 * inputs.
	 */
	private static final String PURGE_TYPE = "purge_cc";
	private static final String HEARTBEAT_TYPE = "heartbeat_cc";
	private static final String CC_LOGS_TYPE = "logs_cc";
	private static final String DOCUMENT_TYPE_KEY = "document_type";
	private static final String CLOSE_TIMEOUT_KEY = "close_timeout";
	private static final String SCAN_FREQUENCY_KEY = "scan_frequency";
	private static final String EXCLUDE_FILES_KEY = "exclude_files";
	private static final String PATHS_KEY = "paths";
	private static final String PROXY_URL_KEY = "proxy_url";
	private static final String HEARTBEAT_FILE = "/opt/hmc-next/cloud-connector/data/heartbeat.dat";
	private static final String PURGE_FILE = "/opt/hmc-next/cloud-connector/data/purge.dat";
	private static final String CC_LOG_FILE = "/var/log/hmc-next/cloud-connector/ship/cloud-connector.json";

	private Set<CloudApplication> apps;
	private Account acct;
	private Credential creds;
	private DatabaseCredential dbCreds;
	private ProxyBean socksProxy;
	private ProxyBean httpProxy;
	/**
	 * Set true by a failed config read, a failed certificate fetch or a failed filebeat rewrite.
	 * It is set false only when the constructor parses successfully, and nothing resets it after
	 * that.
	 */
	private boolean isError;

    /**
     * Constructor that takes a config file with credentials and app information
	 *
     * @param config - Path to the config file
     */
	public Setup(File config) {

    	// Only IOException is caught here; after a failed read the account, credential,
    	// application and database fields stay null, and the error flag is the caller's signal.
    	try {
			JSONObject configJSON = JSONUtil.createJSONObjectFromFile(config);
			CloudConnectorConfigurationParser parser = CloudConnectorConfigurationParser.getInstance();

			acct = parser.extractAccount(configJSON);
			creds = acct.getUser().getCredential();
			apps = acct.getConfiguration().getApplications();
			dbCreds = acct.getConfiguration().getDatabaseCredential();
			httpProxy = null;
			socksProxy = null;

			LOGGER.info("Enabled app count = {}",apps.size());
			this.isError = false;
		}
		catch (IOException e) {
			this.isError = true;
			LOGGER.error(e.getMessage(), e);
		}
	}

    /**
     * Constructor that takes a config file with credentials and app information and proxies
     *
     * @param config - Path to the config file
     * @param socksProxy - socks proxy details
     * @param httpProxy - http proxy details
     *
     */
    public Setup(File config, ProxyBean socksProxy, ProxyBean httpProxy) {
		// The delegated constructor sets both proxies to null, so these assignments must come
		// after it to take effect.
		this(config);
		this.socksProxy = socksProxy;
		this.httpProxy = httpProxy;
	}


    /**
     * This function gets the ssl certs from cloudant, creates apps directories to store app data,
     * creates log files and sets up the filebeat configuration
     */
    public void run() {
		// The certificates are written before filebeat is configured to point at them. An
		// IOException from fetchCertificates skips both later steps, while the two later methods
		// handle their own failures internally.
		try {
			// fetch ssl cert
			fetchCertificates();

			// setup app directories
			setupAppDirectories(this.apps);

			// setup filebeat
			setupEnvironment();
		} catch (IOException e) {
			this.isError = true;
			LOGGER.error(e.getMessage(), e);
		}
	}

    /**
     * This function gets the certificates from the default cloudant
     * and writes them to the system
     */
	private void fetchCertificates() throws IOException {
		// Certificates are fetched through the HTTP proxy, which is null unless the three-argument
		// constructor supplied one.
		Cloudant db = new Cloudant(this.dbCreds, httpProxy);
		Map<String, String> certs = db.getCertificate();
		// Each map key becomes a file name under CERT_DIR and its value the file content.
		for(Map.Entry<String, String> e : certs.entrySet()) {
			String filename = e.getKey();
			String content = e.getValue();
			FileUtil.writeToFile(new File(CERT_DIR + "/" + filename), content);
		}
	}

    /**
     * This function creates log directories for each app
     * and creates files corresponding to the logs
     */
	private void setupAppDirectories(Set<CloudApplication> apps) {
		// Names are lowercased and trimmed, so an application named " Performance " gets
		// /var/log/hmc-next/performance/performance.json. A failure for one application is logged
		// at info level, and the loop continues without setting the error flag.
		for (CloudApplication app : apps) {
			// app folder creation
			String appDirName = "/var/log/hmc-next/" + app.getName().toLowerCase().trim();
			LOGGER.info("Creating directory {}",appDirName);
			FileUtil.createDirectory(appDirName);

			// app log files
			String stubFilename = appDirName + "/" + app.getName().toLowerCase().trim() + ".json";

			File stubFile = new File(stubFilename);
			LOGGER.info("Creating file {}",stubFilename);
			try {
				// createNewFile returns false for an existing file. The owner-only permissions are
				// applied in both cases, so an existing stub is also tightened.
				if (stubFile.createNewFile()) {
					LOGGER.info("Stub file {} created.", stubFilename);
				} else {
					LOGGER.info("Stub file {} already exists.", stubFilename);
				}
				Files.setPosixFilePermissions(stubFile.toPath(), PosixFilePermissions.fromString("rwx------"));
			} catch (IOException e) {
				LOGGER.info(e.getMessage(), e);
			}
		}
	}

	/**
	 * Gathers the logstash host, port, log list and blacklist from the parsed account and converts
	 * a YAML read or write failure into the error flag.
	 */
	private void setupEnvironment() {

		String ip = creds.getIPAddress();
		String filebeatPort = creds.getFilebeatPort();
		Set<String> logs = acct.getConfiguration().getLogs();
		Blacklist blackList = acct.getConfiguration().getBlacklist();

		try {
			modifyYaml(ip, filebeatPort, logs, blackList);
		} catch (IOException ioe) {
			this.isError = true;
			LOGGER.error(ioe.getMessage(), ioe);
		}
	}

	public Credential getCredential() {
		return this.creds;
	}

	public boolean isError() {
		return this.isError;
	}

    /**
     * This function reads the filebeat configuration file
     * and creates inputs based on the user's app organization
     * of logs
     */
    private void modifyYaml(String hostname, String port, Set<String> logs, Blacklist blackList) throws IOException {

	// Loads filebeat.yml, edits the map in memory and dumps it back over the same file. The code
	// expects the top-level keys "filebeat.prospectors" (a list of maps) and "output.logstash" (a
	// map), stored as flat dotted keys.
	File filebeatYaml = new File(FILEBEAT_CONFIG);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        Yaml yaml = new Yaml(options);

        Map<String, Object> yamlMap;
        LOGGER.info("Reading filebeat.yml");
        try(BufferedReader br = new BufferedReader(new FileReader(filebeatYaml))) {
            yamlMap = yaml.load(br);
        }

        // modify filebeat.yml
        LOGGER.info("Modifying filebeat.yml");
        // Sets a spool size of one event and a 10 second shutdown timeout.
        yamlMap.put("filebeat.spool_size", 1);
        yamlMap.put("filebeat.shutdown_timeout", "10s");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> prospectors = (List<Map<String, Object>>) yamlMap.get("filebeat.prospectors");
        // Afterwards only the first prospector remains, and it is reused for the configured logs,
        // so its other existing settings carry over.
        removeProspectors(prospectors);

        //Modifying the first input(Prospector) for the configured logs
        Map<String, Object> inputTypes = prospectors.get(0);
	List<String> paths = new ArrayList<String>();
	// The configured log paths replace whatever paths the first prospector had.
	for(String log: logs) {
	    paths.add(log);
	}
	inputTypes.put(PATHS_KEY, paths);
	inputTypes.put(DOCUMENT_TYPE_KEY, "logging");
	List<String> excludeLines = new ArrayList<>();
	LOGGER.info("BlackList size is " + blackList.size());
	for (String cecMtms : blackList.getMembers()) {
		// Each blacklist member becomes an exclude_lines entry with every '*' turned into '_',
		// e.g. "A*B" becomes "A_B". With an empty blacklist the key is left untouched, so an
		// existing exclude_lines value stays.
		excludeLines.add(cecMtms.replace("*", "_"));
	}
	if(!excludeLines.isEmpty()) {
		LOGGER.info("exclude_lines "+excludeLines);
		inputTypes.put("exclude_lines", excludeLines);
	}

	//Adding new Inputs(Prospectors) for all Apps
	for (CloudApplication app : apps) {
		String appDirName = "/var/log/hmc-next/" + app.getName().toLowerCase().trim();
		// The trailing '*' also matches rotated files beside the stub, and the document type is
		// the same lowercased, trimmed name.
		String stubFilename = appDirName + "/" + app.getName().toLowerCase().trim() + ".json*";
		Map<String, Object> inputTypeNew = createInput(stubFilename, app.getName().toLowerCase().trim());
		prospectors.add(inputTypeNew);
	}
	prospectors.add(createInput(HEARTBEAT_FILE, HEARTBEAT_TYPE));
	prospectors.add(createInput(PURGE_FILE, PURGE_TYPE));
	prospectors.add(createInput(CC_LOG_FILE, CC_LOGS_TYPE));

	@SuppressWarnings("unchecked")
	Map<String, Object> outputLogstash = (Map<String, Object>) yamlMap.get("output.logstash");
	List<String> hosts = new ArrayList<String>();
	// A single logstash host of the form "ip:port", taken from the credential.
	hosts.add(hostname + ":" + port);
	outputLogstash.put("hosts", hosts);
	if(socksProxy != null) {
		String socks5URI = "socks5://";
		if(socksProxy.getUsername() != null){
			socks5URI = socks5URI + socksProxy.getUsername() + ":" + socksProxy.getPassword() + "@" + socksProxy.getHostPort();
		}
		else{
			socks5URI = socks5URI + socksProxy.getHostPort();
		}
		outputLogstash.put(PROXY_URL_KEY, socks5URI);
	}
	else{
		LOGGER.info("No socks proxy defined.");
		if(outputLogstash.get(PROXY_URL_KEY) != null ){
			outputLogstash.remove(PROXY_URL_KEY);
		}
	}
	List<String> cas = new ArrayList<String>(1);
	cas.add(HMCNEXT_SSL_CERT);
	outputLogstash.put("ssl.certificate_authorities", cas);
	outputLogstash.put("ssl.certificate", HMCNEXT_SSL_CERT);
	outputLogstash.put("ssl.key", HMCNEXT_SSL_KEY);
	// Overwrites the file that was read. SnakeYAML's load and dump do not keep comments, so any
	// comments in the original file are lost.
	try (BufferedWriter bw = new BufferedWriter(new FileWriter(filebeatYaml))){
	    yaml.dump(yamlMap, bw);
	}
    }

    /**
     * LinkedHashMap keeps insertion order, so the dumped YAML lists the keys as inserted. Each
     * input reads its path(s) as plain logs, skips files ending in ".gz", closes idle harvesters
     * after 60 minutes and rescans every second.
     */
    private Map<String, Object> createInput(String path,String documentType) {
	Map<String, Object> inputTypeNew = new LinkedHashMap<>();
	inputTypeNew.put("input_type", "log");
	List<String> paths = new ArrayList<String>();
	paths.add(path);
	// Application inputs pass lowercased names, so an application named "Performance" still
	// matches here.
	if(documentType.equalsIgnoreCase("Performance"))
	{
	     paths.add(OS_METRICS_PATH);
	}
	inputTypeNew.put(PATHS_KEY, paths);
	inputTypeNew.put(EXCLUDE_FILES_KEY,"\\.gz$");
	inputTypeNew.put(DOCUMENT_TYPE_KEY, documentType);
	inputTypeNew.put(CLOSE_TIMEOUT_KEY,"60m");
	inputTypeNew.put(SCAN_FREQUENCY_KEY, "1s");
	return inputTypeNew;
    }

    private void removeProspectors(List<Map<String, Object>> prospectors) {
		// Removes from the end so the remaining indexes do not shift. Index 0 is never removed,
		// e.g. a list of four loses indexes 3, 2 and 1; lists of size 0 or 1 are unchanged.
		for(int i=prospectors.size()-1; i>0; i--) {
			prospectors.remove(i);
		}
	}
}
