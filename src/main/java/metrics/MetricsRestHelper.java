/*
 * Collects performance metrics and preference snapshots from a management console REST API and
 * passes each batch to CloudConnector.saveData as newline-joined JSON under the configured
 * filename. retrievePCMMetrics is the entry point. If AUTO_SAVE_PCM_FILES was true in the
 * properties file when the class loaded, it converts and then deletes JSON files already written
 * to two local directories. Otherwise it queries the API for the interval between the previous and
 * the current call, first for managed systems, then for shared storage pools. The time window and
 * the last-seen preference snapshots are static, so every instance shares them, and a snapshot is
 * saved only when it differs from the previous one. updatePCMPreferences is a separate path that
 * turns on aggregation for one system by writing a temporary file and running a shell script.
 */
package metrics;

import app.Application;
import app.CloudConnector;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;

import rest.model.Entry;
import rest.model.Feed;
import rest.model.MachineTypeModelAndSerialNumber;
import rest.model.ManagedSystem;
import rest.model.ManagedSystemPcmPreference;
import rest.model.ManagementConsoleSSPPreference;

/**
 * The class facilitate in retrieving the PCM data(meta data and performance data)
 * and persisting to the disk.
 *
 */
public class MetricsRestHelper {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(MetricsRestHelper.class.getName());

    /**
     * End of the current collection window, set at the start of each API-based retrievePCMMetrics
     * run; static, so every instance reads the same value.
     */
    private static Date currTime = null;
    /**
     * Start of the collection window. It is null until the first API run, which sets it equal to
     * currTime, so the first window has zero length; afterwards the finally block in
     * retrievePCMMetrics moves it to currTime.
     */
    static private Date previousTime = null;

    /**
     * Last managed-system preference JSON, compared with the next one to decide whether a snapshot
     * is saved; it is overwritten on every call, even with null.
     */
    static private JSONObject previousMSPreferences = null;
    /**
     * Last shared-storage-pool preference JSON; left untouched when the pool list comes back
     * empty, because retrieveAndSaveSSPPreferences returns before storing.
     */
    static private JSONObject previousSSPPreferences = null;

    /**
     * Sent with every REST request and passed to the enable script; line breaks are stripped only
     * for the script argument.
     */
    private String sessionID;

    private String hmcHostName;

    /**
     * Target name handed to CloudConnector.saveData for every payload this instance produces.
     */
    private String filename;

    /**
     * KEY_1MIN and KEY_5MIN are the minutes by which the window is shifted back for processed and
     * aggregated requests respectively.
     */
    public static final int KEY_1MIN = 1;
    public static final int KEY_5MIN = 5;
    public static final int MILLIS_PER_MINUTE = 60000;
    private static final String HMC_PROPERTY_FILE = "/opt/hsc/data/hmc.properties";
    private static final String AUTO_SAVE_PCM_KEY = "AUTO_SAVE_PCM_FILES";
    /**
     * The SSP directory below is a subdirectory of this one; processSavedMSJson skips directories,
     * so it is not parsed as a managed-system file.
     */
    private static final String PCM_MS_JSON_PATH = "/data/pcm/utilization/cloud_connector";
    private static final String PCM_SSP_JSON_PATH = "/data/pcm/utilization/cloud_connector/ssp";
    /**
     * Decides the whole path of retrievePCMMetrics; read once when the class loads and never
     * changed afterwards.
     */
    private static boolean autoSavePcmFilesProperty = false;

    static {
    	// Boolean.valueOf yields true only for "true" in any case; a missing key gives null and so
    	// false, and an unreadable file leaves the default false.
    	Properties props = new Properties();
        try {
        	LOGGER.info("Loading the property");
            try (FileInputStream in = new FileInputStream(HMC_PROPERTY_FILE)) {
                props.load(in);
            }
            autoSavePcmFilesProperty = Boolean.valueOf(props.getProperty(AUTO_SAVE_PCM_KEY));
        } catch (IOException e) {
        	LOGGER.info("Exception while retrieving the proprty " +e);
        }
    }

    public MetricsRestHelper(String hmcHostName, String xApiSession, String filename) {
        this.hmcHostName = hmcHostName;
        this.sessionID = xApiSession;
        this.filename = filename;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getHmcHostName() {
        return hmcHostName;
    }

    public void setHmcHostName(String hmcHostName) {
        this.hmcHostName = hmcHostName;
    }

    private static Date getCurrTime() {
        return currTime;
    }

    private static void setCurrTime(Date time) {
        currTime = time;
    }

    private static Date getPreviousTime() {
        return previousTime;
    }

    private static void setPreviousTime(Date time) {
        previousTime = time;
    }

  /**
   * Shifts a time back by whole minutes, e.g. 10:07:30 with mins 5 gives 10:02:30; the product is
   * an int, which is ample for the 1 and 5 used here.
   */
  private static Date delayBy(Date date, int mins) {
    return new Date(date.getTime() - (mins * MILLIS_PER_MINUTE));
  }

  private static JSONObject getPreviousMSPreferences() {
        return previousMSPreferences;
    }

    private static void setPreviousMSPreferences(JSONObject previousMSPreferences) {
    	MetricsRestHelper.previousMSPreferences = previousMSPreferences;
    }

    private static JSONObject getPreviousSSPPreferences() {
        return previousSSPPreferences;
    }

    private static void setPreviousSSPPreferences(JSONObject previousSSPPreferences) {
    	MetricsRestHelper.previousSSPPreferences = previousSSPPreferences;
    }

    /**
     * First refreshes the managed-system preference snapshot, then handles each regular file in
     * the directory. The file's utilInfo mtms is checked against the blacklist, and the name
     * prefix (ManagedSystem, LogicalPartition, EnergyMetrics) picks the retrievers. Blacklisted
     * files and files with other prefixes are deleted without producing output. A file that throws
     * an IOException, ParseException or JSONException is kept and is tried again on the next call.
     */
    private void processSavedMSJson(String uuid) {
        retrieveAndSaveMSPreferences(uuid);

        File dirArchive = new File(PCM_MS_JSON_PATH);
        if (!dirArchive.exists()) {
            return;
        }
        for (File file : dirArchive.listFiles()) {
            LOGGER.info("Processing file : " + file.getName());
            if (!file.isDirectory()) {
                try {
                    String fileAsString = readFileContent(file);
                    JSONObject processedJson = new JSONObject(fileAsString);
                    ManagedSystem sys = getMTMS(processedJson);
                    // The blacklist is checked before the prefix, so an mtms that cannot be parsed
                    // stops every file type, not just managed-system files.
                    if (!Application.blackListManager.isEntryInBlacklist(sys)) {
                        if (file.getName().startsWith("ManagedSystem")) {
                            List<JSONObject> retList = new ArrayList<JSONObject>();
                            retList.addAll(ManagedSystemMetricsRetriever.retrieveMSMetricsFromJson(fileAsString, uuid));
                            retList.addAll(VirtualIOServerMetricsRetriever.retrieveVIOSMetricsFromJson(fileAsString, uuid));
                            saveJsonFile(retList);
                        } else if (file.getName().startsWith("LogicalPartition")) {
                            List<JSONObject> retList = new ArrayList<JSONObject>();
                            retList.addAll(LogicalPartitionMetricsRetriever.retrieveLPARMetricsFromJson(fileAsString, uuid));
                            saveJsonFile(retList);
                        } else if (file.getName().startsWith("EnergyMetrics")) {
                                List<JSONObject> retList = new ArrayList<JSONObject>();
                                retList.addAll(ManagedSystemMetricsRetriever.retrieveMSEnergyMetrics(fileAsString, uuid));
                                saveJsonFile(retList);
                        }
                    }
                    LOGGER.info("Deleting file : " + file.getName());
                    // Deletion comes only after the converted data has been handed to
                    // saveJsonFile; the boolean result of delete is ignored.
                    file.delete();
                } catch (IOException | ParseException | JSONException e) {
                	LOGGER.info("Unable to process the file from the the saved MS JSON file" + e);
                }
            }
        }
    }

    /**
     * Reads systemUtil.utilInfo.mtms, which must have the form type-model*serial. For example
     * "T1-M2*S3" gives type "T1" (text before the first dash), model "M2" (between the dash and
     * the asterisk) and serial "S3" (after the first asterisk). A missing key throws
     * JSONException.
     */
    public ManagedSystem getMTMS(JSONObject processedJson) {
        ManagedSystem sys = new ManagedSystem();
        String mtms = processedJson.getJSONObject("systemUtil").getJSONObject("utilInfo").getString("mtms");
        MachineTypeModelAndSerialNumber sysMtm = new MachineTypeModelAndSerialNumber();
        sysMtm.setMachineType(mtms.split("-")[0]);
        sysMtm.setModel(mtms.split("-")[1].split("\\*")[0]);
        sysMtm.setSerialNumber(mtms.split("\\*")[1]);
        sys.setMTMS(sysMtm);
        return sys;
    }

    /**
     * Same flow as processSavedMSJson, but every directory entry goes straight to the SSP
     * retriever with no prefix or blacklist check; failed files are kept for the next call.
     */
    private void processSavedSSPJson(String uuid) {
        LOGGER.info("Performance : Processing SSP metrics");
        retrieveAndSaveSSPPreferences(uuid);

        File dirArchive = new File(PCM_SSP_JSON_PATH);
        if (!dirArchive.exists()) {
            return;
        }
        for (File file : dirArchive.listFiles()) {
            LOGGER.info("Processing file : " + file.getName());
            try {
                String fileAsString = readFileContent(file);
                List<JSONObject> retList = new ArrayList<JSONObject>();
                retList.addAll(SharedStoragePoolMetricsRetriever.retrieveSSPMetricsFromJson(fileAsString, uuid));
                saveJsonFile(retList);
                LOGGER.info("Deleting file : " + file.getName());
                file.delete();
            } catch (IOException | ParseException | JSONException e) {
            	LOGGER.info("Unable to process the file from the the saved SSP JSON file" + e);
            }
        }
    }

    /**
     * Rebuilds the text line by line, adding "\n" after each line, so non-empty content always
     * ends with a newline; bytes are decoded with the platform default charset.
     */
    private String readFileContent(File file) throws FileNotFoundException, IOException {
        InputStream is = new FileInputStream(file);
        BufferedReader buf = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = buf.readLine();
        while (line != null) {
            sb.append(line).append("\n");
            line = buf.readLine();
        }
        buf.close();
        return sb.toString();
    }

    /**
     * For each managed system whose MTMS string equals sysMTMS, it sets aggregationEnabled on the
     * fetched preference and writes the preference's toString to a per-serial file. It then runs
     * the enable script with the session, the system's atom ID and that file path, waits for it,
     * and removes the file. An exception is logged for that system only, and the loop moves on to
     * the next one.
     */
    public void updatePCMPreferences(String sysMTMS) {

        List<ManagedSystemPcmPreference> msList = ManagedSystemMetricsRetriever.getMSPreferenceList(getHmcHostName(), getSessionID());

        for (int i = 0; i < msList.size(); i++) {
            ManagedSystemPcmPreference msPref = msList.get(i);
            if (msPref.getMachineTypeModelAndSerialNumber().toString().equals(sysMTMS)) {
            	LOGGER.info("Found matching system to PCM");
                msPref.setAggregationEnabled(true);
                String perf = msPref.toString();
                try {
                    String fileName = "/var/log/hmc-next/performance/perf_" + msPref.getMachineTypeModelAndSerialNumber().getSerialNumber() +".json";
                    PrintWriter out = new PrintWriter(fileName);
                    out.println(perf);
                    out.close();
                    // Line breaks are removed from the session value before it becomes a single
                    // command argument; index 2 is the position masked in the logged copy.
                    String[] cmd = {"/bin/bash","/opt/hmc-next/cloud-connector/bin/enablepcm.sh",getSessionID().replaceAll("\n",""),
                    		msPref.getMetaData().getAtom().getAtomID(), fileName};
                    // Keep the session ID out of the log
                    String[] loggedCmd = cmd.clone();
                    // Only the clone is masked, so the real command still carries the session; if
                    // the argument order changes, this index must change with it.
                    loggedCmd[2] = "****";
                    LOGGER.info("Command to execute is : " +Arrays.toString(loggedCmd));
                    // Error output comes with the output, and all streams are closed when read.
                    Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                    // Closing the script's stdin gives it end-of-file at once if it tries to read
                    // input.
                    process.getOutputStream().close();
                    StringBuilder buf = new StringBuilder();
                    try (DataInputStream curlIn = new DataInputStream(process.getInputStream())) {
                        String outputString;
                        while ((outputString = curlIn.readLine()) != null) {
                            buf.append(outputString + "\n");
                        }
                    }
                    // Output is read to EOF before waiting, so the script cannot block on a full
                    // pipe.
                    process.waitFor();
                    // The file is deleted only after waitFor returns, so the script has finished
                    // with it; it is also kept if an earlier step throws.
                    File perfFile = new File(fileName);
                    perfFile.delete();
                    // exitValue is valid here because waitFor has returned; a non-zero code is
                    // only logged.
                    if (process.exitValue() != 0) {
                    	LOGGER.info("\nSome error in setting preferences. Curl command returned with error code");
                    }
                } catch (Exception e) {
                	LOGGER.info("\nSome exception in setting preferences" +e);
                }
            }
        }
    }

    /**
     * With auto-save set, only the on-disk files are processed and the static time window is left
     * untouched.
     */
    public void retrievePCMMetrics(String uuid){
        if (autoSavePcmFilesProperty) {
            processSavedMSJson(uuid);
            processSavedSSPJson(uuid);
            return;
        }
    	// Fixes the end of this run's window before any request, so managed systems and pools are
    	// queried for the same interval.
    	setCurrTime(new Date());
        if (getPreviousTime() == null) {
            setPreviousTime(getCurrTime());
        }
        try{

        LOGGER.info("Performance : Extracting Managed System metrics");
        extractMSMetrics(uuid);

        // Fetch the shared storage pool metrics
        LOGGER.info("Performance : Extracting Shared Storage Pool metrics");
        extractSSPMetrics(uuid);

        } finally {
        	// Runs even when extraction throws an unchecked exception, so the window always moves
        	// forward and the next run starts where this one ended.
        	LOGGER.info("Performance : Start time : " +getPreviousTime() + " and End time : " +getCurrTime());
            setPreviousTime(getCurrTime());
        }
    }

    /**
     * Handles each pool that has aggregation enabled and is not blacklisted with two requests. The
     * processed request uses the window shifted back 1 minute and the aggregated request the
     * window shifted back 5 minutes; e.g. previous 10:00 and current 10:05 give 9:59–10:04 and
     * 9:55–10:00. A failure is logged for that pool and the loop continues; processed data saved
     * before an aggregated failure stays saved.
     */
    private void extractSSPMetrics(String uuid) {
        List<ManagementConsoleSSPPreference> sspList = retrieveAndSaveSSPPreferences(uuid);

        if (sspList.isEmpty()) {
            return;
        }

        for (ManagementConsoleSSPPreference pcmPreference : sspList) {
            if (pcmPreference.isAggregationEnabled()
                    && !MetricsRestUtils.isBlackListedSSP(pcmPreference
                            .getManagedNodeSSPPreferences())) {
                try {
                    Feed sspMetricResponseFeed = MetricsRestUtils.fetchProcessedMetricsXML(getHmcHostName(),
                            "SharedStoragePool",
                            pcmPreference.getMetaData().getAtom().getAtomID(),
                            null,
                          delayBy(getPreviousTime(), KEY_1MIN),
                          delayBy(getCurrTime(), KEY_1MIN),
                            getSessionID());

                    List<JSONObject> retList = new ArrayList<JSONObject>();
                    retList.addAll(retrieveSSPMetricsFromFeed(sspMetricResponseFeed, uuid));
                    saveJsonFile(retList);

                    sspMetricResponseFeed = MetricsRestUtils.fetchAggregatedMetricsXML(getHmcHostName(),
                            "SharedStoragePool",
                            pcmPreference.getMetaData().getAtom().getAtomID(),
                            null,
                          delayBy(getPreviousTime(), KEY_5MIN),
                          delayBy(getCurrTime(), KEY_5MIN),
                            getSessionID());
                    retList = new ArrayList<JSONObject>();
                    retList.addAll(retrieveSSPMetricsFromFeed(sspMetricResponseFeed, uuid));
                    saveJsonFile(retList);

                } catch (ParseException | RestClientException e) {
                	LOGGER.info("Performance : Error while processing the processed metrics of the SSP " +e);
                }
            }
        }

    }

    /**
     * Fetches the pool preferences, builds their JSON snapshot and saves it only when it differs
     * from the stored one. It then stores the snapshot as the new baseline and returns the list
     * for the caller to iterate. An empty list returns early, without saving or replacing the
     * stored snapshot.
     */
    private List<ManagementConsoleSSPPreference> retrieveAndSaveSSPPreferences(
            String uuid) {
        List<ManagementConsoleSSPPreference> sspList = SharedStoragePoolMetricsRetriever.getSSPPreferenceList(
                getHmcHostName(), getSessionID());

        if (sspList.isEmpty()) {
            return sspList;
        }
        List<JSONObject> retList = new ArrayList<JSONObject>();
        JSONObject pref = MetricsRestUtils.getSSPPreferencesInJson(sspList, uuid);
        // A null snapshot is never saved, but it is still stored as the baseline below, so the
        // next non-null snapshot counts as changed.
        if ((pref != null)
                && isSSPPreferencesChanged(pref, getPreviousSSPPreferences())) {
        	LOGGER.info("Performance : SSP preferences changed");
            retList.add(pref);
            saveJsonFile(retList);
        }
        setPreviousSSPPreferences(pref);

        return sspList;
    }

    /**
     * For each system the blacklist is checked once and applies to both metric kinds. Aggregation
     * and energy monitoring are independent flags, each fetching processed (1-minute shift) and
     * aggregated (5-minute shift) data. Everything shares one try block, so an exception in an
     * earlier request skips the remaining requests for that system only.
     */
    private void extractMSMetrics(String uuid) {
        List<ManagedSystemPcmPreference> msList = retrieveAndSaveMSPreferences(uuid);

        for (ManagedSystemPcmPreference pcmPreference : msList) {
            ManagedSystem sys = new ManagedSystem();
            sys.setMTMS(pcmPreference.getMachineTypeModelAndSerialNumber());
            boolean isBlacklisted = Application.blackListManager.isEntryInBlacklist(sys);
            LOGGER.info("Performance : [METRICS] mtms={} isBlacklisted={}", sys.getMTMS(), isBlacklisted);

            try {
                if (pcmPreference.isAggregationEnabled() && !isBlacklisted) {
                    LOGGER.info("Performance : [METRICS] Fetching metrics for cec {}", sys.getMTMS());
                    // Managed system metrics
                    Feed msResponseFeed = MetricsRestUtils.fetchProcessedMetricsXML(getHmcHostName(),
                            "ManagedSystem",
                            pcmPreference.getMetaData().getAtom().getAtomID(),
                            null,
                          delayBy(getPreviousTime(), KEY_1MIN),
                          delayBy(getCurrTime(), KEY_1MIN),
                            getSessionID());
                    List<JSONObject> retList = new ArrayList<JSONObject>();
                    retList.addAll(retrieveMSMetricsFromFeed(msResponseFeed, uuid));
                    saveJsonFile(retList);

                    msResponseFeed = MetricsRestUtils.fetchAggregatedMetricsXML(getHmcHostName(),
                            "ManagedSystem",
                            pcmPreference.getMetaData().getAtom().getAtomID(),
                            null,
                          delayBy(getPreviousTime(), KEY_5MIN),
                          delayBy(getCurrTime(), KEY_5MIN),
                            getSessionID());
                    retList = new ArrayList<JSONObject>();
                    retList.addAll(retrieveMSMetricsFromFeed(msResponseFeed, uuid));
                    saveJsonFile(retList);
                }
                if (pcmPreference.isEnergyMonitorEnabled() && !isBlacklisted) {
                        Feed msEnergyMetricsFeed = MetricsRestUtils.fetchProcessedMetricsXML(getHmcHostName(),
                                "ManagedSystem",
                                pcmPreference.getMetaData().getAtom().getAtomID(),
                                "Energy",
                              delayBy(getPreviousTime(), KEY_1MIN),
                              delayBy(getCurrTime(), KEY_1MIN),
                                getSessionID());

                        List<JSONObject> retList = new ArrayList<JSONObject>();
                        retList.addAll(retrieveMSEnergyMetricsFromFeed(msEnergyMetricsFeed, uuid));
                        saveJsonFile(retList);

                        msEnergyMetricsFeed = MetricsRestUtils.fetchAggregatedMetricsXML(getHmcHostName(),
                                "ManagedSystem",
                                pcmPreference.getMetaData().getAtom().getAtomID(),
                                "Energy",
                              delayBy(getPreviousTime(), KEY_5MIN),
                              delayBy(getCurrTime(), KEY_5MIN),
                                getSessionID());
                        retList = new ArrayList<JSONObject>();
                        retList.addAll(retrieveMSEnergyMetricsFromFeed(msEnergyMetricsFeed, uuid));
                        saveJsonFile(retList);
                }
            } catch (ParseException | RestClientException e) {
            	LOGGER.info("Performance : Error while processing the processed metrics of the system " +e);
            }
        }
    }

    /**
     * Unlike the SSP variant, there is no empty-list shortcut: the snapshot built from the list is
     * always stored as the baseline, and saved first only if it differs from the previous one.
     */
    private List<ManagedSystemPcmPreference> retrieveAndSaveMSPreferences(
            String uuid) {
        List<ManagedSystemPcmPreference> msList = ManagedSystemMetricsRetriever.getMSPreferenceList(getHmcHostName(),getSessionID());
        List<JSONObject> retList = new ArrayList<JSONObject>();
       JSONObject pref = MetricsRestUtils.getManagedSystemPreferencesInJson(msList, uuid);
       if ((pref != null) && isManagedSystemPreferencesChanged(pref, getPreviousMSPreferences())) {
         LOGGER.info("Performance : Managed System Preferences changed");
           retList.add(pref);
           saveJsonFile(retList);
       }
        setPreviousMSPreferences(pref);
        return msList;
    }

    /**
     * Entries tagged ManagedSystem point directly at a JSON document, which is read by both the
     * managed-system and VIOS retrievers. Entries tagged LogicalPartition point at a nested feed,
     * and each nested entry's first link gives one partition's JSON. Entries with other terms are
     * ignored, and a null JSON response adds nothing. A null feed, or one without entries, yields
     * an empty list.
     */
    private List<JSONObject> retrieveMSMetricsFromFeed(Feed msProcessedMetricResponseFeed, String uuid) throws ParseException {
        List<JSONObject> retList = new ArrayList<JSONObject>();

        if ((msProcessedMetricResponseFeed == null)
                || (msProcessedMetricResponseFeed.getEntry() == null)) {
            return retList;
        }

        for (Entry entry : msProcessedMetricResponseFeed.getEntry()) {
            String term = entry.getCategory().getTerm();
            if (term.equalsIgnoreCase("ManagedSystem")) {
                String processedMetricJSON = MetricsRestUtils.getUrlResponseAsJson(entry.getLink().get(0).getHref(), getSessionID());

                if (processedMetricJSON != null) {
                    retList.addAll(ManagedSystemMetricsRetriever.retrieveMSMetricsFromJson(processedMetricJSON, uuid));
                    retList.addAll(VirtualIOServerMetricsRetriever.retrieveVIOSMetricsFromJson(processedMetricJSON, uuid));
                }
            } else if (term.equalsIgnoreCase("LogicalPartition")) {
                Feed feedData = MetricsRestUtils.getUrlResponseAsFeed(entry.getLink().get(0).getHref(), getSessionID());

                for (Entry ety : feedData.getEntry()) {
                    String processedMetricJSON = MetricsRestUtils.getUrlResponseAsJson(ety.getLink().get(0).getHref(), getSessionID());
                    if (processedMetricJSON != null) {
                        retList.addAll(LogicalPartitionMetricsRetriever.retrieveLPARMetricsFromJson(processedMetricJSON, uuid));
                    }
                }
            }
        }

        return retList;
    }

  /**
   * Every entry is used regardless of its category term, taking the JSON from its first link; null
   * responses are skipped.
   */
  private List<JSONObject> retrieveMSEnergyMetricsFromFeed(Feed msEnergyMetricResponseFeed,
      String uuid) throws ParseException {
    List<JSONObject> retList = new ArrayList<JSONObject>();

    if ((msEnergyMetricResponseFeed == null) || (msEnergyMetricResponseFeed.getEntry() == null)) {
      return retList;
    }

    for (Entry entry : msEnergyMetricResponseFeed.getEntry()) {
      String processedMetricJSON =
          MetricsRestUtils.getUrlResponseAsJson(entry.getLink().get(0).getHref(), getSessionID());

      if (processedMetricJSON != null) {
        retList.addAll(ManagedSystemMetricsRetriever.retrieveMSEnergyMetrics(processedMetricJSON,
            uuid));
      }
    }

    return retList;
  }

    /**
     * Each entry's first link gives a JSON document parsed by the SSP retriever; a null feed, a
     * feed without entries, or null responses add nothing.
     */
    private List<JSONObject> retrieveSSPMetricsFromFeed(Feed sspProcessedMetricResponseFeed, String uuid) throws ParseException {
        List<JSONObject> retList = new ArrayList<JSONObject>();

        if ((sspProcessedMetricResponseFeed == null)
                || (sspProcessedMetricResponseFeed.getEntry() == null)) {
            return retList;
        }

        for (Entry entry : sspProcessedMetricResponseFeed.getEntry()) {
            String processedMetricJSON = MetricsRestUtils.getUrlResponseAsJson(entry.getLink().get(0).getHref(), getSessionID());

            if (processedMetricJSON != null) {
                retList.addAll(SharedStoragePoolMetricsRetriever.retrieveSSPMetricsFromJson(processedMetricJSON, uuid));
            }
        }

        return retList;
    }

    /**
     * Both snapshots count as equal only when the arrays have the same length and every new
     * entry's uuid appears in the old array with the same aggregationEnabled value; order does not
     * matter. Example: old [{A,true},{B,false}] and new [{B,false},{A,true}] give false, while new
     * [{A,true},{C,false}] gives true because C is not found. Only new entries are looked up, so
     * with duplicate uuids new [A,A] against old [A,B] also gives false.
     */
    private boolean isManagedSystemPreferencesChanged(
            JSONObject newPreferences, JSONObject previousPreferences) {

    	LOGGER.info("Performance : old and new MS preferences : "+previousPreferences + "\n" +newPreferences);

        if ((previousPreferences == null) || (newPreferences == null)) {
            // Either of the preferences are null, hence assume changed
            return true;
        }

        JSONArray oldMSArray = previousPreferences.getJSONArray("managedSystemPreferences");

        JSONArray newMSArray = newPreferences.getJSONArray("managedSystemPreferences");

        // Checking the length first lets the later loop search only new-to-old while still
        // catching a system that was added or removed.
        if (oldMSArray.length() != newMSArray.length()) {
            // The number of systems changed.
            return true;
        }

        // Loop through the current values to check if the system UUID preferences match the old once.
        for (int i=0; i<newMSArray.length(); i++) {

            JSONObject newPrep = newMSArray.getJSONObject(i);
            String newMSUuid = newPrep.getString("uuid");
            boolean newState = newPrep.getBoolean("aggregationEnabled");
            boolean foundSystem = false;

            for (int j=0;j<oldMSArray.length(); j++) {
                JSONObject oldPrep= oldMSArray.getJSONObject(j);
                String oldMSUuid = oldPrep.getString("uuid");
                boolean oldState = oldPrep.getBoolean("aggregationEnabled");

                if (oldMSUuid.equals(newMSUuid)) {
                    foundSystem = true;
                    // Found the system. Checking if it has any state change
                    if (oldState != newState) {
                        // State change
                        return true;
                    }

                    // Breaking the loop as system was already found
                    break;
                }
            }
            if (!foundSystem) {
                // New system, changes to the list
                return true;
            }
        }
        // No change
        return false;
    }

    /**
     * Same matching as the managed-system check, keyed on uuid and order-independent, but a pool
     * also counts as changed when its isBlackListed value differs. For example, one pool whose
     * aggregation flag stays true but whose blacklist flag goes from false to true returns true.
     */
    private boolean isSSPPreferencesChanged(JSONObject newPreferences, JSONObject previousPreferences) {

    	LOGGER.info("Performance : old and new SSP preferences : "+previousPreferences + "\n" +newPreferences);

        if ((previousPreferences == null) || (newPreferences == null)) {
            // Either of the preferences are null, hence assume changed
            return true;
        }

        JSONArray oldSSPArray = previousPreferences.getJSONArray("sspPreferences");

        JSONArray newSSPArray = newPreferences.getJSONArray("sspPreferences");

        if (oldSSPArray.length() != newSSPArray.length()) {
            // The number of pools changed.
            return true;
        }

        // Loop through the current values to check if the pool UUID preferences match the old once.
        for (int i=0; i<newSSPArray.length(); i++) {

            JSONObject newPrep = newSSPArray.getJSONObject(i);
            String newSSPUuid = newPrep.getString("uuid");
            boolean newState = newPrep.getBoolean("aggregationEnabled");
            boolean newBlackListState = newPrep.getBoolean("isBlackListed");

            boolean foundSSP = false;

            for (int j=0;j<oldSSPArray.length(); j++) {
                JSONObject oldPrep= oldSSPArray.getJSONObject(j);
                String oldSSPUuid = oldPrep.getString("uuid");
                boolean oldState = oldPrep.getBoolean("aggregationEnabled");
                boolean oldBlackListState = oldPrep.getBoolean("isBlackListed");

                if (oldSSPUuid.equals(newSSPUuid)) {
                    foundSSP = true;
                    // Found the pool. Checking if it has any state change
                    if (oldState != newState) {
                        // State change
                        return true;
                    }
                    if (newBlackListState != oldBlackListState) {
                        // Blacklist state change
                        return true;
                    }

                    // Breaking the loop as pool was already found
                    break;
                }
            }
            if (!foundSSP) {
                // New pool, changes to the list
                return true;
            }
        }
        // No change
        return false;
    }


    /**
     * Joins the objects' toString values with "\n" and adds no trailing newline, so three objects
     * give "a\nb\nc". An empty list still calls saveData, with an empty string.
     */
    private void saveJsonFile(List<JSONObject> retList) {
        StringBuilder payload = new StringBuilder();
        for (int k = 0; k < retList.size(); k++) {
        if(k==retList.size()-1){
            payload.append(retList.get(k).toString());
        }
        else{
        payload.append(retList.get(k).toString() + "\n");
        }
        }

        CloudConnector.saveData(filename, payload.toString());
    }
}
