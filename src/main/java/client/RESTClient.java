package client;

import configuration.Endpoint;

import exceptions.RestClientException;

import http.HttpUtils;
import http.LoggingRequestInterceptor;
import http.SimpleXmlHttpMessageConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import model.IBMPowerManagementEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import rest.model.AssociatedCluster;
import rest.model.AssociatedManagedSystem;
import rest.model.AssociatedSharedStoragePool;
import rest.model.Cluster;
import rest.model.Content;
import rest.model.Entry;
import rest.model.JobParameter;
import rest.model.JobParameters;
import rest.model.JobRequest;
import rest.model.Link;
import rest.model.LogicalPartition;
import rest.model.LogonRequest;
import rest.model.ManagedSystem;
import rest.model.PowerEnterprisePool;
import rest.model.PowerEnterprisePoolMember;
import rest.model.RequestedOperation;
import rest.model.SharedStoragePool;

import security.XApiSessionToken;

/**
 * Abstract class which supports probing of HMC. These
 * methods can be used by sub-classes. The class can be easily extended by sub
 * class for adding new REST methods
 *
 */
public abstract class RESTClient {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(RESTClient.class.getName());

    /** The Constant MAXIMUM_RETRIES_REACHED_ERROR. */
    private static final String MAXIMUM_RETRIES_REACHED_ERROR = "Maxium retries reached";

    /** The Constant SESSION_TOKEN_INVALID. */
    private static final String SESSION_TOKEN_INVALID = "Session token is invalidated.";

    /** The Constant X_API_SESSION. */
    private static final String X_API_SESSION = "X-API-Session";

    /** The Constant IF_NONE_MATCH. */
    private static final String IF_NONE_MATCH = "If-None-Match";

    /** The Constant HTTPS_PORT. */
    protected static final String HTTPS_PORT = ":13443";

    /** The Constant ETAG_CACHE. */
    protected static final ETagCache ETAG_CACHE = ETagCache.INSTANCE;

    /** The managed system UUID to managed system. */
    protected static final Map<String, ManagedSystem> managedSystemUUIDToManagedSystem = new ConcurrentHashMap<String, ManagedSystem>();

    /** The cluster UUID to cluster. */
    protected static final Map<String, Cluster> clusterUUIDToCluster = new ConcurrentHashMap<String, Cluster>();

    /** The SSP UUID to SSP. */
    protected static final Map<String, SharedStoragePool> sspUUIDToSsp = new ConcurrentHashMap<String, SharedStoragePool>();

    /** The rest template. */
    private RestTemplate restTemplate;

    /** The session token. */
    private XApiSessionToken sessionToken;

    /**
     * The maximum number of retries to disambiguate a request that has failed
     * with an exception
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Instantiates a new REST client.
     */
    public RESTClient() {
        // The factory created here does not stay; init() replaces it with one built on
        // HttpUtils.getInboundHttpClient().
        restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
        init();
    }

    /**
     * Instantiates a new REST client.
     *
     * @param template the template
     */
    public RESTClient(RestTemplate template) {
        // The supplied template is changed in place: init() appends a converter to it and replaces
        // its request factory and its interceptors.
        restTemplate = template;
        init();
    }

    /**
     * Inits the.
     */
    private void init() {
        // Appended last, so converters already in the list are tried first for any type they can
        // read or write.
        restTemplate.getMessageConverters().add(new SimpleXmlHttpMessageConverter());
        // Replaces whatever factory the template had, so every request of this client goes through
        // this HTTP client.
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(HttpUtils.getInboundHttpClient()));

        ClientHttpRequestInterceptor ri = new LoggingRequestInterceptor();
        List<ClientHttpRequestInterceptor> ris = new ArrayList<>();
        ris.add(ri);
        // setInterceptors replaces the whole list, so interceptors already on a supplied template
        // are dropped.
        restTemplate.setInterceptors(ris);

    }

    /**
     * Login to one server. Each sub-class should define its own implementation
     * for this method
     *
     * @return true, if successful
     */
    public abstract boolean login();

    /**
     * Authenticate to one or more servers. Each sub-class should define its own
     * implementation for this method
     *
     * @param credential the credential
     * @return true, if successful
     */
    public abstract boolean reauthenticate(String credential);

    /**
     * Generic method for fetching data from REST end points.
     *
     * @param e the e
     * @return the DataReceiver to which data has been stored
     * @throws RestClientException the RestClient exception
     */
    public abstract DataReceiver getData(Endpoint e) throws RestClientException;

    /**
     * Gets the performance metrics.
     *
     * @param mtms the mtms
     * @param metricsType the metrics type
     */
    public abstract void getPerformanceMetrics(String mtms, String metricsType);

    /**
     * Update pcm preferences.
     *
     * @param prefHML the pref HML
     */
    public abstract void updatePCMPreferences(String prefHML);

    /**
     * Generate the general purpose headers which will be needed by all REST
     * APIs.
     *
     * @return the http headers
     */
    public HttpHeaders generateGeneralPurposeHeaders() {
        // With a null ETag no If-None-Match header is added, so the request is never conditional.
        return generateGeneralPurposeHeaders(null);
    }

    /**
     * Generate HTTP headers containing session-token and ETag value.
     *
     * @param eTag the e tag
     * @return HttpHeaders containing entity-tag and session-token
     */
    protected HttpHeaders generateGeneralPurposeHeaders(final String eTag) {

        HttpHeaders headers = new HttpHeaders();
        // Requires a token set through setXApiSessionToken. Before that, sessionToken is null and
        // this line throws NullPointerException.
        headers.set(X_API_SESSION, sessionToken.getSecret());
        // A null or empty ETag sends an unconditional request.
        if (eTag != null && !eTag.isEmpty()) {
            headers.set(IF_NONE_MATCH, eTag);
        }

        headers.setAccept(Arrays.asList(MediaType.valueOf("application/atom+xml")));
        headers.setContentType(MediaType.valueOf("application/xml"));

        return headers;

    }

    /**
     * Generate http headers for logon requests.
     *
     * @return the http headers
     */
    protected HttpHeaders generateLogonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.valueOf("application/vnd.ibm.powervm.web+xml")));
        headers.setContentType(MediaType.valueOf("application/vnd.ibm.powervm.web+xml; type=LogonRequest"));

        return headers;
    }

    /**
     * Generate Logon bean.
     *
     * @param pme the PowerManagement entity
     * @return the logon request
     */
    protected LogonRequest generateLogonRequest(IBMPowerManagementEntity pme) {
        LogonRequest requestBean = new LogonRequest();
        // Every bean and parameter built in this class carries schema version "V1_0".
        requestBean.setSchemaVersion("V1_0");
        requestBean.setUserID(pme.getUsername());
        requestBean.setGenerateSessionFile(true);

        return requestBean;
    }

    /**
     * Generate headers for the job requests.
     *
     * @return the http headers
     */
    protected HttpHeaders generateJobHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.valueOf("application/atom+xml")));
        headers.setContentType(MediaType.valueOf("application/vnd.ibm.powervm.web+xml; type=JobRequest"));
        headers.set(X_API_SESSION, sessionToken.getSecret());

        return headers;
    }

    /**
     * Generate CoD job request.
     *
     * @param codKey the cod key
     * @return the job request
     */
    protected JobRequest generateCoDJobRequest(String codKey) {
        JobRequest requestBean = new JobRequest();
        requestBean.setSchemaVersion("V1_0");

        // The single parameter CoDCode carries the key as given; its format is not checked.
        RequestedOperation reqOperation = getManagedSystemRequestedOperation("EnterCoDCode");
        requestBean.setRequestedOperation(reqOperation);

        JobParameters jobParameters = new JobParameters();
        JobParameter jobParameter = getJobParameter("CoDCode", codKey);

        List<JobParameter> jobParamList = new ArrayList<JobParameter>();
        jobParamList.add(jobParameter);

        jobParameters.setSchemaVersion("V1_0");
        jobParameters.setParameterName(jobParamList);
        requestBean.setJobParameters(jobParameters);
        return requestBean;
    }

    /**
     * Generate job request for throttling a pool member.
     *
     * @param throttleStatus the throttle status
     * @param procUnits the proc units
     * @return the job request
     */
    protected JobRequest generateThrottleJobRequest(String throttleStatus, String procUnits) {
        JobRequest requestBean = new JobRequest();
        requestBean.setSchemaVersion("V1_0");

        RequestedOperation reqOperation = getManagedSystemRequestedOperation("ThrottlePoolMember");
        requestBean.setRequestedOperation(reqOperation);

        JobParameters jobParameters = new JobParameters();
        List<JobParameter> jobParamList = new ArrayList<JobParameter>();

        // Parameters are added in this order: ThrottleStatus, then ProcessorUnits. Both values
        // pass through as strings, unchecked.
        JobParameter jobParameter = getJobParameter("ThrottleStatus", throttleStatus);
        jobParamList.add(jobParameter);

        jobParameter = getJobParameter("ProcessorUnits", procUnits);
        jobParamList.add(jobParameter);

        jobParameters.setSchemaVersion("V1_0");
        jobParameters.setParameterName(jobParamList);
        requestBean.setJobParameters(jobParameters);
        return requestBean;
    }

    /**
     * Generate generic managed system requested operation object.
     *
     * @param opName the op name
     * @return the requested operation
     */
    private RequestedOperation getManagedSystemRequestedOperation(String opName) {
        RequestedOperation reqOperation = new RequestedOperation();
        reqOperation.setSchemaVersion("V1_0");
        reqOperation.setOperationName(opName);
        // Every job operation built here belongs to the ManagedSystem group.
        reqOperation.setGroupName("ManagedSystem");
        return reqOperation;
    }

    /**
     * Generate generic Job Parameter bean.
     *
     * @param paramName the param name
     * @param paramValue the param value
     * @return the job parameter
     */
    private JobParameter getJobParameter(String paramName, String paramValue) {
        JobParameter jobParameter = new JobParameter();
        jobParameter.setSchemaVersion("V1_0");

        jobParameter.setParameterName(paramName);
        jobParameter.setParameterValue(paramValue);

        return jobParameter;
    }

    /**
     * Generate http entity.
     *
     * @param <T> the generic type
     * @param requestBean the request bean
     * @param headers the headers
     * @return the http entity
     */
    protected <T> HttpEntity<T> generateHTTPEntity(final T requestBean, final HttpHeaders headers) {
        return new HttpEntity<T>(requestBean, headers);
    }

    /**
     * PUT method to invoke rest api. PUT is used when the server is trying to
     * create or update the state of a resource present on the server to an
     * intended state, that is somehow managed by server, idempotent nature.
     *
     * @param <R> the generic type
     * @param <H> the generic type
     * @param url the url
     * @param entity the entity
     * @param responseClass the response class
     * @return a response entity of specific kind to this request
     */
    protected <R, H> ResponseEntity<R> put(String url, HttpEntity<H> entity, Class<R> responseClass) {
        // Unlike get, a PUT is sent once, and any exception from the exchange reaches the caller.
        return restTemplate.exchange(url, HttpMethod.PUT, entity, responseClass);
    }

    /**
     * GET method to invoke rest api. GET is used when the server is fetching
     * the current state of a resource on the server to be sent to client,
     * typically idempotent actions.
     *
     * @param <R> the generic type
     * @param <H> the generic type
     * @param url the url
     * @param entity the entity
     * @param responseClass the response class
     * @return a response entity of specific kind to this request
     * @throws RestClientException if all retries failed
     */
    protected <R, H> ResponseEntity<R> get(final String url, final HttpEntity<H> entity, final Class<R> responseClass) throws RestClientException {

        return get(url, entity, responseClass, MAX_RETRIES);
    }


    /**
     * Reauthenticate request.
     *
     * @param <R> the generic type
     * @param <H> the generic type
     * @param url the url
     * @param entity the entity
     * @param responseClass the response class
     * @param retries the retries
     * @return the response entity
     * @throws RestClientException the rest client exception
     */
    protected <R, H> ResponseEntity<R> reauthenticateRequest(final String url, final HttpEntity<H> entity, final Class<R> responseClass, final int retries) throws RestClientException {

        // Unlike get, this never calls login(). A 401 ends the attempts at once with
        // SESSION_TOKEN_INVALID. Any other failure is logged and retried with the same entity, up
        // to retries attempts. With retries of zero or less nothing is sent and the call fails at
        // once.
        for (int r = 1; r <= retries; r++) {
            LOGGER.info("Attempt {}/{} @ {}", new Object[] { r, retries, url });

            try {
				return restTemplate.exchange(url, HttpMethod.GET, entity,
						responseClass);
			} catch (HttpClientErrorException e) {
				LOGGER.error(e.getMessage(), e);
				LOGGER.error(e.getResponseHeaders().toString());
				LOGGER.error(e.getResponseBodyAsString());

				if (e.getRawStatusCode() == HttpStatus.UNAUTHORIZED.value()) {
					LOGGER.info("No need to retry as token is invalid...");
					throw new RestClientException(SESSION_TOKEN_INVALID);
				}
			} catch(Exception e){
				LOGGER.error(e.getMessage(), e);
			}
        }

        LOGGER.info("Failed after {} attempts", retries);
        throw new RestClientException(MAXIMUM_RETRIES_REACHED_ERROR);
    }

    /**
     * GET method to invoke rest api. GET is used when the server is fetching
     * the current state of a resource on the server to be sent to client,
     * typically idempotent actions.
     *
     * @param <R> the generic type
     * @param <H> the generic type
     * @param url the url
     * @param entity the entity
     * @param responseClass the response class
     * @param retries the retries
     * @return a response entity of specific kind to this request
     * @throws RestClientException if all retries failed
     */
    private <R, H> ResponseEntity<R> get(final String url, final HttpEntity<H> entity, final Class<R> responseClass, final int retries) throws RestClientException {

        // Each attempt reuses the same entity. After retries attempts RestClientException is
        // thrown, and with zero or fewer retries nothing is sent.
        for (int r = 1; r <= retries; r++) {
            LOGGER.info("Attempt {}/{} @ {}", new Object[] { r, retries, url });

            try {
				return restTemplate.exchange(url, HttpMethod.GET, entity,
						responseClass);
			} catch (HttpClientErrorException e) {
				LOGGER.error(e.getMessage(), e);
				LOGGER.error(e.getResponseHeaders().toString());
				LOGGER.error(e.getResponseBodyAsString());

				// On a 401, login() is expected to refresh the session token. If it returns false,
				// the loop retries with the old headers. Other client errors are simply retried.
				if (e.getRawStatusCode() == HttpStatus.UNAUTHORIZED.value()
						&& login()) {
					// The retry builds fresh headers from generateGeneralPurposeHeaders(), so the
					// new token is sent but the caller's headers, including any If-None-Match, are
					// not. The recursive call gets only the attempts that are left.
					return get(url, new HttpEntity<H>(
							generateGeneralPurposeHeaders()), responseClass,
							retries - r);
				}
			} catch(Exception e){
				LOGGER.error(e.getMessage(), e);
			}
        }

        LOGGER.info("Failed after {} attempts", retries);
        throw new RestClientException(MAXIMUM_RETRIES_REACHED_ERROR);
    }

    /**
     * GET method to invoke rest api.
     *
     * @param <R> the generic type
     * @param url the url
     * @param responseClass the response class
     * @return the r
     * @throws RestClientException the rest client exception
     */
    protected <R> R get(String url, Class<R> responseClass) throws RestClientException {

        HttpHeaders headers = generateGeneralPurposeHeaders();
        HttpEntity<String> entity = new HttpEntity<String>(headers);

        // Up to MAX_RETRIES (5) attempts, with a login and fresh headers after a 401.
        ResponseEntity<R> response = get(url, entity, responseClass);
        // The body is returned as it is and is null when the response had none.
        return response.getBody();
    }

    /**
     * Gets the associated managed system.
     *
     * @param content the ServerData content
     * @return the associated managed system
     * @throws RestClientException the rest client exception
     */
    protected ManagedSystem getAssociatedManagedSystem(final Content content) throws RestClientException {
        ManagedSystem managedSystem = null;

        // A logical partition takes precedence over a VIOS partition. The content's own managed
        // system is used only when neither partition is present, and null is returned when none of
        // the three is.
        if ((content.getLogicalPartition() == null) && (content.getVIOSPartition() == null)) {
            if (content.getManagedSystem() != null) {
                LOGGER.info("Getting Managed System for content of managed system...");
                managedSystem = content.getManagedSystem();
            }
        } else {
            LogicalPartition lpar;
            if (content.getLogicalPartition() != null) {
                LOGGER.info("Getting Managed System for Logical Partition.");
                lpar = content.getLogicalPartition();
            } else {
                LOGGER.info("Getting Managed System for VIOS Partition.");
                lpar = content.getVIOSPartition();
            }

            // A partition with no associated managed system yields null.
            AssociatedManagedSystem asm = lpar.getAssociatedManagedSystem();
            managedSystem = getManagedSystemFromAssociatedManagedSystem(asm);
        }
        return managedSystem;
    }

    /**
     * Gets the associated managed system for power enterprise pool.
     *
     * @param pep the pep
     * @return the associated managed system for power enterprise pool
     * @throws RestClientException the rest client exception
     */
    protected List<ManagedSystem> getAssociatedManagedSystemForPowerEnterprisePool(final PowerEnterprisePool pep) throws RestClientException {
        List<ManagedSystem> systems = new ArrayList<ManagedSystem>();
        ManagedSystem managedSystem = null;
        LOGGER.info("Getting Managed System for content of Power Enterprise Pool...");

        // A null link list yields an empty list, not null.
        List<Link> pepMemberLinks = pep.getPepMembers();
        if (pepMemberLinks == null) {
            LOGGER.error("Returning null for Power Enterprise Pools because the PEP member list of links is empty.");
            return systems;
        }
        for (Link link : pepMemberLinks) {
            String href = link.getHref();

            // One GET per member link. A RestClientException from any member aborts the whole
            // call, and entries without a pool member are skipped.
            Entry e = get(href, Entry.class);
            PowerEnterprisePoolMember pepMember = e.getContent().getPepMember();
            if (pepMember != null) {
                // Only the MTMS is set on these objects, and they are not put in
                // managedSystemUUIDToManagedSystem.
                managedSystem = new ManagedSystem();
                managedSystem.setMTMS(pepMember.getMtms());
                systems.add(managedSystem);
            }
        }

        return systems;
    }

    /**
     * Gets the managed system from associated managed system.
     *
     * @param asm associated managed system
     * @return requested managed system
     * @throws RestClientException the rest client exception
     */
    private ManagedSystem getManagedSystemFromAssociatedManagedSystem(final AssociatedManagedSystem asm) throws RestClientException {
        ManagedSystem managedSystem = null;
        if (asm != null) {
            // The atom link must contain ":13443"; see getLocalHostLink.
            String link = getLocalHostLink(asm.getAtomLink());
            // we optimize for api calls
            String[] pathTokens = link.split("/");
            // The UUID is the last path segment, so ".../x/abc" gives "abc". String.split drops
            // trailing empty strings, so ".../x/abc/" also gives "abc".
            String sysUuid = pathTokens[pathTokens.length - 1];
            LOGGER.info("Parsed link to get msys uuid = {}", sysUuid);
            // The cache is static, keyed by UUID and shared by all instances and threads. Nothing
            // in this class removes entries, so a cached system is not fetched again. When two
            // threads miss at once, both fetch and the later put wins.
            if (null != managedSystemUUIDToManagedSystem.get(sysUuid)) {
                LOGGER.info("Cache hit when looking at uuid of asm");
                return managedSystemUUIDToManagedSystem.get(sysUuid);
            }
            LOGGER.info("Fetching msys to get mtms: " + link);
            Entry e = get(link, Entry.class);
            managedSystem = e.getContent().getManagedSystem();
            // ConcurrentHashMap rejects null values, so the entry must contain a managed system or
            // this throws NullPointerException.
            managedSystemUUIDToManagedSystem.put(sysUuid, managedSystem);
            LOGGER.info("Received managed system named {}", managedSystem.getSystemName());
        } else {
            LOGGER.info("The associated managed system was null");
        }

        return managedSystem;
    }

    /**
     * Returns null for a null argument. Otherwise it returns the cluster whose UUID ends the atom
     * link, fetched on first use and then served from clusterUUIDToCluster.
     */
    protected Cluster getClusterFromAssociatedCluster(AssociatedCluster asc) throws RestClientException {
        Cluster cluster = null;
        if (null != asc) {
            String link = getLocalHostLink(asc.getAtomLink());
            // we optimize for api calls
            String[] pathTokens = link.split("/");
            // Same last-segment rule as for managed systems, for example ".../x/abc" gives "abc".
            String clusterUuid = pathTokens[pathTokens.length - 1];
            LOGGER.info("Parsed link to get cluster uuid = {}", clusterUuid);
            if (null != clusterUUIDToCluster.get(clusterUuid)) {
                LOGGER.info("Cache hit when looking at uuid of associated cluster");
                return clusterUUIDToCluster.get(clusterUuid);
            }
            LOGGER.info("Fetching cluster to get Nodes to get system mtms: " + link);
            Entry e = get(link, Entry.class);
            cluster = e.getContent().getCluster();
            // The fetched entry must contain a cluster, because ConcurrentHashMap rejects null
            // values.
            clusterUUIDToCluster.put(clusterUuid, cluster);
            LOGGER.info("Received cluster...");
        } else {
            LOGGER.info("The associated cluster was null");
        }

        return cluster;
    }

    /**
     * Returns null for a null argument. Otherwise it returns the pool whose UUID ends the atom
     * link, fetched on first use and then served from sspUUIDToSsp.
     */
    protected SharedStoragePool getSharedStoragePoolFromAssociatedSharedStoragePool(AssociatedSharedStoragePool assp) throws RestClientException {
        SharedStoragePool ssp = null;
        if (null != assp) {
            String link = getLocalHostLink(assp.getAtomLink());
            // we optimize for api calls
            String[] pathTokens = link.split("/");
            String sspUuid = pathTokens[pathTokens.length - 1];
            LOGGER.info("Parsed link to get SharedStoragePool uuid = {}", sspUuid);
            if (null != sspUUIDToSsp.get(sspUuid)) {
                LOGGER.info("Cache hit when looking at uuid of associated SharedStoragePool");
                return sspUUIDToSsp.get(sspUuid);
            }
            LOGGER.info("Fetching ssp to get ssp: " + link);
            Entry e = get(link, Entry.class);
            ssp = e.getContent().getSharedStoragePool();
            // The fetched entry must contain a shared storage pool, because ConcurrentHashMap
            // rejects null values.
            sspUUIDToSsp.put(sspUuid, ssp);
            LOGGER.info("Received shared storage pool...");
        } else {
            LOGGER.info("The associated ssp was null");
        }

        return ssp;
    }

    /**
     * Gets the system UUID.
     *
     * @param content the content
     * @return the system UUID
     */
    protected String getContentUUID(final Content content) {
        // "" is returned when the content holds no partition, managed system or pool.
        String uuid = "";
        // Precedence is logical partition, VIOS partition, managed system, then Power Enterprise
        // Pool. Each branch assumes metadata and atom are present.
        if ((content.getLogicalPartition() == null) && (content.getVIOSPartition() == null)) {
            if (content.getManagedSystem() != null) {
                uuid = content.getManagedSystem().getMetaData().getAtom().getAtomID();
            } else if (content.getPowerEnterprisePool() != null) {
                uuid = content.getPowerEnterprisePool().getMetaData().getAtom().getAtomID();
            }
        } else {
            LogicalPartition lpar;
            if (content.getLogicalPartition() != null) {
                lpar = content.getLogicalPartition();
            } else {
                lpar = content.getVIOSPartition();
            }

            uuid = lpar.getMetaData().getAtom().getAtomID();
        }

        return uuid;
    }

    /**
     * Sets the x api session token.
     *
     * @param session the new x api session token
     */
    protected void setXApiSessionToken(XApiSessionToken session) {
        // A null token is logged and ignored, and the previous token, if any, stays in use.
        if (session == null) {
            LOGGER.error("Failed to retrieve token: Logon failed.");
            return;
        }

        sessionToken = session;
    }

    /**
     * Gets the x api session token.
     *
     * @return the x api session token
     */
    protected String getXApiSessionToken() {
        // Throws NullPointerException until a token has been set.
        return sessionToken.getSecret();
    }

    /**
     * Checks whether the data for end point has changed w.r.t data held in
     * e-tag cache.
     *
     * @param <E> the element type
     * @param url the url
     * @param feedEntity the feed entity
     * @return true, if data has changed w.r.t e-tag cache
     */
    protected <E> boolean isDataChanged(final String url, final ResponseEntity<E> feedEntity) {

        // Defaults to true, so a missing fresh or cached ETag counts as changed.
        boolean isDataChanged = true;

        String prevETag = ETAG_CACHE.get(url);
        String freshETag = feedEntity.getHeaders().getETag();
        LOGGER.info("Prev = {} and Curr = {}", prevETag, freshETag);

        // Side effect: the fresh ETag is stored under the url, so a second call with the same
        // response returns false. With cache "A" and response "A" the result is false. With cache
        // "A" and response "B" it is true and "B" is stored. With an empty cache and response "A"
        // it is true and "A" is stored. A response without an ETag leaves the cache untouched.
        if (freshETag != null && !freshETag.isEmpty()) {
            if (prevETag != null && !prevETag.isEmpty()) {
                // set flag only when etags are present
                isDataChanged = !freshETag.equals(prevETag);
            }

            // lets save it in cache for succeeding calls
            ETAG_CACHE.put(url, freshETag);
        }

        return isDataChanged;
    }

    /**
     * Clears e-tag cache.
     */
    public void clearETagCache() {
        LOGGER.info("ETag is being cleared.");
        // ETAG_CACHE is a static field, so this clears the entries of every instance, not only
        // this one.
        ETAG_CACHE.clear();
    }

    /**
     * Gets the local host link.
     *
     * @param link the link
     * @return the local host link
     */
    private String getLocalHostLink(String link) {
        String[] urlTokens = link.split(HTTPS_PORT);
        // we assume secure ports are used
        String path = urlTokens[1];
        return "https://localhost" + HTTPS_PORT + path;
    }
}
