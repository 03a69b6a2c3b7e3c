package client;

import app.Application;
import app.TaskStatus;

import configuration.ChildAnchor;
import configuration.Endpoint;

import exceptions.RestClientException;

import java.util.ArrayList;
import java.util.List;

import metrics.MetricsRestHelper;

import model.IBMPowerManagementEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import rest.model.AssociatedCluster;
import rest.model.AssociatedSharedStoragePool;
import rest.model.Cluster;
import rest.model.Content;
import rest.model.Entry;
import rest.model.Feed;
import rest.model.JobRequest;
import rest.model.Link;
import rest.model.LogonRequest;
import rest.model.LogonResponse;
import rest.model.MachineTypeModelAndSerialNumber;
import rest.model.ManagedSystem;
import rest.model.ManagementConsole;
import rest.model.Node;
import rest.model.ManagedSystemNode;
import rest.model.SharedStoragePool;
import rest.model.Tier;

import security.Secret;
import security.TokenManager;
import security.XApiSessionToken;

import util.XMLUtil;

/**
 * This is the HMC REST Client.
 * 
 */
public class HMCRESTClient extends RESTClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(HMCRESTClient.class.getName());

	private static final String ETAG_MATCHES_MSG = "[ETAG_OPT] ETags match for : ";
	private static final String HTTPS = "https://";
	private static final String ETAG_MATCH_DATUM = "ETAG_MATCH";

	private IBMPowerManagementEntity hmcInfo;
	private TokenManager tokenManager;

	/**
	 * Reauthentication gets 3 attempts. A full logon gets up to 20 attempts.
	 */
	private static final int MAX_REAUTHENTICATION_ATTEMPTS = 3;
	private static final int MAX_LOGIN_ATTEMPTS = 20;

	public static final String STATUS_ERROR = "Error";
	public static final String STATUS_SUCCESS = "Success";

	public static final String STATUS_OPEN = "Open";
	public static final String STATUS_RETRY = "Retry";

	private static final int HTTP_INTERNAL_SERVER_ERROR = 500;
	private static final int HTTP_NOT_FOUND = 404;
	private static final int HTTP_OK = 200;
	/**
	 * Constructor
	 * 
	 * @param hmc
	 */
	public HMCRESTClient(IBMPowerManagementEntity hmc) {
		hmcInfo = hmc;
		tokenManager = TokenManager.getInstance();
	}

	/**
	 * Constructor
	 * 
	 * @param hmc
	 * @param template
	 */
	public HMCRESTClient(IBMPowerManagementEntity hmc, RestTemplate template) {
		super(template);
		hmcInfo = hmc;
	}

	/**
	 * @param tokenManager
	 *            the tokenManager to set
	 */
	public void setTokenManager(TokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see client.RESTClient#login()
	 */
	@Override
	public boolean login() {

		// The saved token is tried first. A user/password logon runs only when that check fails.
		String oldToken = tokenManager.getSecret(hmcInfo);

		boolean isAuthenticated = reauthenticate(oldToken);

		isAuthenticated = !isAuthenticated ? authenticate() : isAuthenticated;

		LOGGER.info("Authenticated with HMC? {}", isAuthenticated);

		return isAuthenticated;
	}

	/**
	 * A request to check that the current X-API session is still valid. This method is called with the token used on the client's most recent
	 * authentication attempt. If a valid auth token can be found with the passed in token ID, the client's auth token is updated and allowed to continue.
	 * Otherwise, a new authentication attempt will be made.
	 * 
	 * @param token
	 *            - The token ID for the previous session.
	 * @return True if this client has valid credentials, false otherwise.
	 */
	@Override
	public boolean reauthenticate(String token) {

		// An empty saved token skips the check. The token must not be null, because isEmpty is
		// called on it directly.
		if (token.isEmpty()) {
			return false;
		}

		LOGGER.info("Found a saved token for: " + hmcInfo.getHostname());

		// Reauthentication waits for a valid token until it fails to accept it
		// MAX_REAUTHENTICATION_ATTEMPTS times.
		setXApiSessionToken(new XApiSessionToken(token));

		boolean isSuccess = false;
		// The HMC REST API is reached on port 13443. fetchManagementConsole and getData build
		// their URLs on the same base.
		String logonUri = HTTPS + hmcInfo.getHostname() + HTTPS_PORT + "/rest/api/uom/ManagementConsole";

		// build the header
		HttpHeaders headers = generateGeneralPurposeHeaders();

		try {
			HttpEntity<String> entity = new HttpEntity<String>(headers);

			// send the request
			ResponseEntity<Feed> feedEntity = reauthenticateRequest(logonUri, entity, Feed.class, MAX_REAUTHENTICATION_ATTEMPTS);

			LOGGER.info("Reauthenticate status code: " + feedEntity.getStatusCode());

			// Something may have gone wrong here if the status code was not 200
			isSuccess = true;

		} catch (HttpClientErrorException | IllegalStateException | ResourceAccessException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (Exception e) { // NOSONAR
			/*
			 * The rest template may throw other exceptions; catch everything and suppress them here.
			 */
			LOGGER.error("Supressing unexpected error during reauthenticate.");
			LOGGER.error(e.getMessage(), e);
		}

		return isSuccess;
	}

	/**
	 * Performs a typical user/password authentication request.
	 * 
	 * @return True if successful, false otherwise.
	 */
	private boolean authenticate() {

		boolean isAuthenticated = false;

		LOGGER.info("No saved token found for: " + hmcInfo.getHostname());

		HttpEntity<LogonRequest> logonRequestEntity = generateLogonRequestEntity();

		int loginAttempts = 0;
		// Attempts are retried back to back with no delay. An exception inside an attempt counts
		// as one failed attempt.
		while (!isAuthenticated && loginAttempts < MAX_LOGIN_ATTEMPTS) {

			try {

				loginAttempts++;

				LOGGER.info("Login attempt: {}", loginAttempts);

				ResponseEntity<LogonResponse> logonResponseEntity = put(hmcInfo.getLoginURL(), logonRequestEntity,
						LogonResponse.class);

				// A null body throws here. The catch below handles it and the loop tries again.
				String sessionFile = logonResponseEntity.getBody().getxAPISessionFile();

				Secret token = tokenManager.buildSecret(sessionFile);

				// The token is set on the client and saved in the token manager, so the next login
				// can try reauthenticate with it.
				if (token != null) {
					LOGGER.info("Token acquired.");
					setXApiSessionToken((XApiSessionToken) token);
					tokenManager.saveSecret(hmcInfo, token);
				}

				// Success needs a non-empty secret. A token with an empty secret is still saved,
				// but the loop keeps trying.
				isAuthenticated = (token != null && token.getSecret() != null && token.getSecret().length() > 0);

			} catch (HttpClientErrorException | IllegalStateException | ResourceAccessException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (Exception e) { // NOSONAR
				/*
				 * The rest template will several exceptions that are documented elsewhere. We catch all exceptions just in case we encounter
				 * something not listed in the docs.
				 */
				LOGGER.error("Supressing unexpected error during login.");
				LOGGER.error(e.getMessage(), e);
			}

		}

		return isAuthenticated;
	}

	public TaskStatus executeCoDKeyRESTJob(String cecUUID, String codKey) {

		LOGGER.info("--->> executeCoDKeyRESTJob");
		HttpEntity<JobRequest> jobRequestEntity = generateCoDJobRequestEntity(codKey);
		String jobUrl = hmcInfo.getCoDKeyJobURL(cecUUID);
		return executeJob(jobUrl, jobRequestEntity);

	}

	public ManagementConsole fetchManagementConsole() {

		String logonUri = HTTPS + hmcInfo.getHostname() + HTTPS_PORT + "/rest/api/uom/ManagementConsole";

		// build the header
		HttpHeaders headers = generateGeneralPurposeHeaders();

		try {
			HttpEntity<String> entity = new HttpEntity<String>(headers);

			// send the request
			ResponseEntity<Feed> mcEntity = get(logonUri, entity, Feed.class);

			// Only the first feed entry is used. An empty feed throws, and the method returns
			// null.
			return mcEntity.getBody().getEntry().get(0).getContent().getManagementConsole();

		} catch (HttpClientErrorException | IllegalStateException | ResourceAccessException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (Exception e) { // NOSONAR
			/*
			 * The rest template may throw other exceptions; catch everything and suppress them here.
			 */
			LOGGER.error("Supressing unexpected error during fetchManagementConsole().");
			LOGGER.error(e.getMessage(), e);
		}

		return null;
	}


	/**
	 * Generates the request message for the login request.
	 * 
	 * @return The request entity.
	 */
	private HttpEntity<LogonRequest> generateLogonRequestEntity() {

		HttpHeaders headers = generateLogonHeaders();

		LogonRequest logonRequest = generateLogonRequest(hmcInfo);

		return generateHTTPEntity(logonRequest, headers);
	}

	/**
	 * Generates a request message for Capacity on Demand job requests.
	 * 
	 * @return The request entity.
	 */
	private HttpEntity<JobRequest> generateCoDJobRequestEntity(String codKey) {

		HttpHeaders jobHeaders = generateJobHeaders();
		JobRequest jobRequest = generateCoDJobRequest(codKey);

		return generateHTTPEntity(jobRequest, jobHeaders);
	}


	/**
	 * Generates a request message for Throttling job requests.
	 * 
	 * @return The request entity.
	 */
	private HttpEntity<JobRequest> generateThrottleJobRequestEntity(String throttleStatus,String procUnits) {

		HttpHeaders jobHeaders = generateJobHeaders();
		JobRequest jobRequest = generateThrottleJobRequest(throttleStatus,procUnits);

		return generateHTTPEntity(jobRequest, jobHeaders);
	}
	// ---------- Methods below are used to get and process HMC data ----------

	/**
	 * Fetches the data of the given endpoint and of its child anchors.
	 * 
	 * @param ep
	 *            The endpoint to fetch.
	 * @return The collected data.
	 * @throws RestClientException
	 */
	@Override
	public DataReceiver getData(Endpoint ep) throws RestClientException {

		DataReceiver receiver = new DataReceiver(ep);
		List<String> results = new ArrayList<>();

		String url = HTTPS + hmcInfo.getHostname() + HTTPS_PORT + ep.getEndpoint();
		String queryParams = ep.getQueryParams();
		String group = ep.getGroup();

		// Check if query parameters exist. If so, add to query string. If not, add
		// group if exists.
		if (queryParams != null && !queryParams.isEmpty()) {

			LOGGER.info("Adding query parameters: {}", queryParams);
			url = url + "?" + queryParams;

		} else if (group != null && !group.isEmpty()) {

			LOGGER.info("No query parameters. Adding group parameter.");
			url = url + "?" + "group=" + group;

		}

		LOGGER.info("Fetching {}", url);
		HttpHeaders headers = generateGeneralPurposeHeaders();
		HttpEntity<String> entity = new HttpEntity<>(headers);
		// Exceptions from this request are not caught and propagate to the caller.
		ResponseEntity<String> responseEntity = get(url, entity, String.class);

		// When nothing changed, rootData stays empty and no child anchors are fetched.
		if (!isDataChanged(url, responseEntity)) {

			LOGGER.info("No new data.");
			// Mark this as no new data
			receiver.setIsEtagMatch(true);
			return receiver;
		}

		String xml = responseEntity.getBody();

		Feed feed = XMLUtil.extractFeed(xml);

		// If the feed cannot be parsed, the receiver comes back with empty data and isEtagMatch
		// still false.
		if (feed == null) {
			LOGGER.info("Feed object is null");
			return receiver;
		}

		List<Entry> parsedEntries = feed.getEntry();
		List<String> rawEntries = XMLUtil.parseXMLFeed(xml);
		List<String> rootAnchorLinks = new ArrayList<>();

		LOGGER.info("{} entries for {} collected", rawEntries.size(), ep.getName());

		// Raw and parsed entries are paired by index, so both parsers must yield the same entries
		// in the same order.
		for (int i = 0; i < rawEntries.size(); i++) {

			Entry parsedEntry = parsedEntries.get(i);

			String rawEntry = rawEntries.get(i);

			if (!isBlacklisted(parsedEntry)) {

				LOGGER.info("Entry {} is not blacklisted", i + 1);

				List<Link> links = parsedEntry.getLink();

				if (links != null && !links.isEmpty()) {
					// Only the first link of each kept entry serves as the root anchor for child
					// fetches.
					Link link = links.get(0);
					LOGGER.info("Adding {} to root anchor links", link.getHref());
					rootAnchorLinks.add(link.getHref());
				}

				results.add(rawEntry);

			} else {
				LOGGER.info("Entry {} is blacklisted.", i + 1);
			}

		}

		receiver.setRootData(results);
		// Child anchor data is stored in the endpoint's ChildAnchor objects, not in the receiver.
		fetchAllChildAnchorLinksFromRootAnchorLinks(rootAnchorLinks, ep.getChildAnchors(), entity);

		return receiver;
	}

	/**
	 * This method will fetch the child <link/> elements from root <link/> anchors of <entry/> root element.
	 * 
	 * @param rootAnchorLinks
	 * @param childAnchors
	 * @param entity
	 * @throws RestClientException
	 */
	private void fetchAllChildAnchorLinksFromRootAnchorLinks(List<String> rootAnchorLinks, List<ChildAnchor> childAnchors,
	        HttpEntity<String> entity) throws RestClientException {

		if (rootAnchorLinks == null || rootAnchorLinks.isEmpty() || childAnchors == null || childAnchors.isEmpty()) {
			LOGGER.info("No child anchor links..returning null.");
			return;
		}

		for (String href : rootAnchorLinks) {

			// The query string is stripped and a trailing slash ensured. For example,
			// ".../ManagedSystem/abc?group=x" with child "LogicalPartition" becomes
			// ".../ManagedSystem/abc/LogicalPartition".
			if (href.contains("?")) {
				href = href.split("\\?")[0];
			}

			if (href.charAt(href.length() - 1) != '/') {
				href = href + '/';
			}

			for (ChildAnchor ca : childAnchors) {

				String caName = ca.getName();
				LOGGER.info("Creating link for = {}", caName);

				String childAnchorHref = href + caName;
				LOGGER.info("Fetching @ {}", childAnchorHref);

				ResponseEntity<String> responseEntity = get(childAnchorHref, entity, String.class);

				// Each child URL maps to one of three values: the body, "" for an empty body, or
				// ETAG_MATCH_DATUM when unchanged. Consumers can therefore tell unchanged data
				// apart from empty data.
				if (isDataChanged(childAnchorHref, responseEntity)) {

					if (responseEntity.getBody() != null && !responseEntity.getBody().isEmpty()) {
						ca.put(childAnchorHref, responseEntity.getBody());
					} else {
						ca.put(childAnchorHref, "");
					}

				} else {
					LOGGER.info(ETAG_MATCHES_MSG + " {}", childAnchorHref);
					ca.put(childAnchorHref, ETAG_MATCH_DATUM);
				}

			}

		}

	}

	/**
	 * Determines whether the given entry belongs to a blacklisted system. Managed systems and clusters are added to the cache.
	 * 
	 * @param entry
	 * @return True if blacklisted, false otherwise.
	 * @throws RestClientException
	 */
	public boolean isBlacklisted(Entry entry) throws RestClientException {

		Content content = entry.getContent();

		// Content of none of these kinds is never blacklisted.
		if (content.getLogicalPartition() == null && content.getManagedSystem() == null && content.getManagementConsole() == null
		        && content.getPowerEnterprisePool() == null && content.getVIOSPartition() == null && content.getCluster() == null
		        && content.getSharedStoragePool() == null && content.getTier() == null) {
			return false;
		}

		boolean isHMCEntry = content.getManagementConsole() != null;
		boolean isPowerEnterprisePoolEntry = content.getPowerEnterprisePool() != null;
		boolean isClusterEntry = content.getCluster() != null;
		boolean isSSPEntry = content.getSharedStoragePool() != null;
		boolean isTierEntry = content.getTier() != null;
		boolean isStorageEntry = isClusterEntry || isSSPEntry || isTierEntry;

		// ManagedSystem and Cluster domain objects are always added to the
		// cache, even if blacklisted.
		if (content.getManagedSystem() != null) {
			LOGGER.info("Adding Managed System to cache.");
			String sysUuid = content.getManagedSystem().getMetaData().getAtom().getAtomID();
			managedSystemUUIDToManagedSystem.put(sysUuid, content.getManagedSystem());
		} else if (isClusterEntry) {
			LOGGER.info("Adding Cluster to cache.");
			String clusterUuid = content.getCluster().getMetaData().getAtom().getAtomID();
			clusterUUIDToCluster.put(clusterUuid, content.getCluster());
		}

		// A management console is never blacklisted. This return comes before the blacklist
		// manager is consulted.
		if (isHMCEntry) {

			LOGGER.info("Content is not blacklisted because it is a ManagementConsole object.");
			return false;

		}

		boolean isBlacklisted = false;

		if (isHMCEntry || isPowerEnterprisePoolEntry || isStorageEntry) {


			if (isPowerEnterprisePoolEntry) {

				List<ManagedSystem> associatedManagedSystems = this.getAssociatedManagedSystemForPowerEnterprisePool(content.getPowerEnterprisePool());
				isBlacklisted = Application.blackListManager.isEntryInBlacklist(associatedManagedSystems);

			} else if (isClusterEntry) {

				Cluster cluster = content.getCluster();
				return isClusterBlacklisted(cluster);

			} else if (isSSPEntry) {

				SharedStoragePool ssp = content.getSharedStoragePool();
				AssociatedCluster asc = ssp.getAssociatedCluster();
				Cluster cluster = getClusterFromAssociatedCluster(asc);
				return isClusterBlacklisted(cluster);

			} else if (isTierEntry) {

				Tier tier = content.getTier();
				AssociatedSharedStoragePool assp = tier.getAssociatedSharedStoragePool();
				SharedStoragePool ssp = getSharedStoragePoolFromAssociatedSharedStoragePool(assp);
				AssociatedCluster asc = ssp.getAssociatedCluster();
				Cluster cluster = getClusterFromAssociatedCluster(asc);
				return isClusterBlacklisted(cluster);

			}

		} else {

			// Partitions, VIOS and managed systems are judged by their associated managed system.
			ManagedSystem associatedManagedSystem = getAssociatedManagedSystem(content);
			isBlacklisted = Application.blackListManager.isEntryInBlacklist(associatedManagedSystem);

		}

		return isBlacklisted;
	}

	/**
	 * Determines if the passed-in {@link Cluster} is blacklisted.
	 * 
	 * @param cluster
	 *            The {@link Cluster} object to be tested for blacklist.
	 * @return True if blacklisted, false otherwise.
	 */
	private boolean isClusterBlacklisted(Cluster cluster) {

		if (cluster == null) {
			LOGGER.error("Cluster is null");
			return true;
		} else {
			Node node = cluster.getNode();
			if (node == null) {
				LOGGER.error("Node is null for Cluster");
				return true;
			} else {
				List<ManagedSystemNode> nodes = node.getNodes();

				if (nodes == null || nodes.isEmpty()) {
					LOGGER.error("No node elements for Cluster");
					return true;
				} else {
					for (ManagedSystemNode n : nodes) {
						MachineTypeModelAndSerialNumber mtms = n.getMtms();

						if (mtms != null) {
							LOGGER.info("   Node MTMS = {}", mtms);
							if (!Application.blackListManager.isEntryInBlacklist(mtms.toString())) {
								LOGGER.info("      Node is not blacklisted.", mtms);
								return false;
							}
						}
					}
				}
			}
		}

		return true;

	}

	/**
	 * @see client.RESTClient#getPerformanceMetrics(java.lang.String,java.lang.String)
	 */
	@Override
	public void getPerformanceMetrics(String uuid, String filename) {

		// PCM errors are logged and swallowed, so a failed metrics fetch never throws to the
		// caller.
		MetricsRestHelper helper = new MetricsRestHelper(hmcInfo.getHostname(), getXApiSessionToken(), filename);

		try {
			helper.retrievePCMMetrics(uuid);
		} catch (Exception e) { // NOSONAR REST template exceptions are broad.
			LOGGER.error("Performance : Error while fetching PCM data" + e.getMessage() + e);
		}

	}

	/**
	 * Updates the PCM preferences for the given managed system.
	 * 
	 * @param cecMTMS
	 */
	@Override
	public void updatePCMPreferences(String cecMTMS) { // NOSONAR

		MetricsRestHelper helper = new MetricsRestHelper(hmcInfo.getHostname(), getXApiSessionToken(), null);

		try {

			helper.updatePCMPreferences(cecMTMS);

		} catch (Exception e) { // NOSONAR
			LOGGER.error("Performance : Error while fetching PCM data" + e.getMessage() + e);
		}

	}
	
	public TaskStatus executeThrottleRESTJob(String cecUUID, String throttleStatus,String procUnits) {
		LOGGER.info("--->> executeThrottleRESTJob");
		HttpEntity<JobRequest> jobRequestEntity = generateThrottleJobRequestEntity(throttleStatus,procUnits);
		String jobUrl = hmcInfo.getThrottleJobURL(cecUUID);
		return executeJob(jobUrl,jobRequestEntity);
	}
		
	/**
	 * Never throws. Any exception becomes an Error TaskStatus carrying the exception message.
	 */
	private TaskStatus executeJob(String jobUrl,HttpEntity<JobRequest> jobRequestEntity) {
		LOGGER.info("REST Job URL: " + jobUrl);
		try {
			ResponseEntity<Feed> jobResponseEntity = put(jobUrl, jobRequestEntity, Feed.class);
			HttpStatus status = jobResponseEntity.getStatusCode();
			LOGGER.info("status code: " + status.value() + " :: " + status.getReasonPhrase());
			// The task status is mapped from the HTTP status code only
			return new TaskStatus(mapStatusCodeToStatus(status.value()), status.getReasonPhrase());
		} catch (Exception e) { // NOSONAR
			LOGGER.info("Exception while executing URL: " + jobUrl);
			LOGGER.error(e.getMessage(), e);
			return new TaskStatus(STATUS_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Maps an HTTP status code to a task status.
	 * 
	 * @param value
	 *            The HTTP status code.
	 * @return Success for 200, Error otherwise.
	 */
	private String mapStatusCodeToStatus(int value) {

		String status = STATUS_ERROR;

		switch (value) {
		case HTTP_OK:
			status = STATUS_SUCCESS;
			break;
		case HTTP_NOT_FOUND:
			status = STATUS_ERROR;
			break;
		case HTTP_INTERNAL_SERVER_ERROR:
			status = STATUS_ERROR;
			break;
		default:
			status = STATUS_ERROR;
			break;
		}

		return status;
	}
}
