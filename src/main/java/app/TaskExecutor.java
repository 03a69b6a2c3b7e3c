/*
 * Runs one task described by a JSON object and reports its outcome. executeTask dispatches on the
 * task's "Name" field. Pool throttling and CoD-key tasks run tools under /opt/hsc/bin and are
 * retried on HSCL9015. Log collection runs a script and uploads the resulting zip as a database
 * attachment. A microcode update runs IOAdapterRunnable on its own thread and waits for it, and
 * PCM enabling goes through the REST client. run() records status, message and a UTC timestamp on
 * the task object, puts it at index 0 of the supplied array, stores that array under "tasks" in
 * the task config and sends the config to Application.database.updateTasks.
 */
package app;

import client.RESTClient;

import com.cloudant.client.api.Database;
import com.cloudant.client.api.model.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskExecutor implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TasksRunnable.class);

    /**
     * Matched exactly and case-sensitively by the switch on the task's "Name" value.
     */
    private static final String TASK_THROTTLE_POOL_MEMBER = "ThrottlePoolMember";
    private static final String TASK_SET_COD_KEY = "SetCoDKey";
    private static final String TASK_COLLECT_LOGS = "CollectCCLogs";
    private static final String TASK_MICROCODE_UPDATE = "MicroCodeUpdate";
    private static final String TASK_ENABLE_PCM = "EnablePerformanceCollection";

    private static final String CONST_TASKS = "tasks";
    private static final String CONST_TASK_STATUS = "TaskStatus";
    private static final String CONST_CEC_MTMS = "CecMTMS";
    private static final String CONST_THROTTLE_STATUS_ON = "On";
    private static final String CONST_START = "start" ;
    private static final String CONST_STOP = "stop" ;
    private static final String CONST_STATUS_MESSAGE = "StatusMessage";
    /**
     * Total number of runs for a command that keeps failing with HSCL9015, with CONST_RETRY_DELAY
     * milliseconds slept between runs.
     */
    private static final int CONST_RETRY_COUNT = 3;
    private static final int CONST_RETRY_DELAY = 10000; // 10 secs after every retry
    /**
     * Zip the collection script is expected to leave behind; it is only looked for after the
     * script exits with 0.
     */
    public static final String CC_LOG_FILE = "/data/cloud-connector-log.zip";
    private RESTClient restClient;
    private JSONObject taskConfig;
    private JSONArray tasksArrToSetBack;
    private JSONObject taskObject;

    private static final String CONST_RESPONSE_TIME = "responseTimeStamp";

    /**
     * Keeps references to the caller's JSON objects, which run() then modifies in place.
     */
    public TaskExecutor(RESTClient restClient, JSONObject taskJSONConfig, JSONArray tasksArrToSetBack, JSONObject taskObject) throws IOException {
        this.restClient = restClient;
        this.taskConfig = taskJSONConfig;
        this.tasksArrToSetBack = tasksArrToSetBack;
        this.taskObject = taskObject;
    }

    @Override
    public void run() {

        // The status, message and timestamp fields all come from the TaskStatus that executeTask
        // returns, and they are attached before the config is written back.
        TaskStatus status = executeTask(this.taskObject);
        this.taskObject.put(CONST_TASK_STATUS, status.getStatus());
        this.taskObject.put(CONST_STATUS_MESSAGE, status.getErrorMessage());
        this.taskObject.put(CONST_RESPONSE_TIME, getCurrentTime());
        // Replaces the array's first element, so the finished task is always written at index 0.
        this.tasksArrToSetBack.put(0, this.taskObject);
        this.taskConfig.put(CONST_TASKS, this.tasksArrToSetBack);
        LOGGER.info("Task executed, writing status back into the cloudant..");
        Application.database.updateTasks(taskConfig);
    }

    private String getCurrentTime(){

        Calendar cal = Calendar.getInstance();
        // Produces milliseconds and a numeric offset; with the zone fixed to UTC the offset is
        // always +0000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(cal.getTime());
    }


    /**
     * Required string fields are read with getString, which in org.json throws JSONException when
     * a key is missing; that exception is not caught here and leaves this method.
     */
    public TaskStatus executeTask(JSONObject task) {

        LOGGER.info("--->> executeTask");
        String taskName = task.getString("Name");
        String taskID = task.getString("ID");
        LOGGER.info("Task to execute : "+ taskName + "::" + taskID);

        TaskStatus status = null;
        switch (taskName) {
            case TASK_SET_COD_KEY: {
                String codKey = task.getString("CoDCode");
                String mtms = task.getString(CONST_CEC_MTMS);
                // Passing an argument array means the key and the MTMS each reach the tool as one
                // argument, with no shell splitting.
                String[] codKeyCmd = {"/opt/hsc/bin/chcod", "-m", mtms, "-o", "e", "-k", codKey};
                status = executeCommand(codKeyCmd, CONST_RETRY_COUNT);
                break;
            }
            case TASK_THROTTLE_POOL_MEMBER:
                String cecmtms = task.getString(CONST_CEC_MTMS);
                String throttleStatus = task.getString("ThrottleStatus");
                String poolID = task.getString("PoolID");
                // Any ThrottleStatus other than "On" (case ignored) stops the pool. For example,
                // "on" with PoolID 7 and ProcUnits 2 gives runcmcop -m <mtms> -o start -f t --id 7
                // -n 2, and "-n" is added only for start.
                String op = (CONST_THROTTLE_STATUS_ON.equalsIgnoreCase(throttleStatus))?CONST_START:CONST_STOP;
                List<String> runcmcopCmd = new ArrayList<>();
                runcmcopCmd.add("/opt/hsc/bin/runcmcop");
                runcmcopCmd.add("-m");
                runcmcopCmd.add(cecmtms);
                runcmcopCmd.add("-o");
                runcmcopCmd.add(op);
                runcmcopCmd.add("-f");
                runcmcopCmd.add("t");
                runcmcopCmd.add("--id");
                runcmcopCmd.add(poolID);
                if (CONST_THROTTLE_STATUS_ON.equalsIgnoreCase(throttleStatus)) {
                    runcmcopCmd.add("-n");
                    runcmcopCmd.add(task.getString("ProcUnits"));
                }

                status = executeCommand(runcmcopCmd.toArray(new String[0]), CONST_RETRY_COUNT);
                break;

            case TASK_COLLECT_LOGS: {
                    status = collectLogs();
                break;
            }
            case TASK_MICROCODE_UPDATE: {
                // Joining makes executeTask block until the update finishes. An interruption
                // during the join or a thread failure lands in the catch and yields Error.
                IOAdapterRunnable adapterRunnable = new IOAdapterRunnable();

                try {
                    Thread t = spawnThread(adapterRunnable, "AdapterRunnable");
                    t.join();
                    status = adapterRunnable.isFailed() ? new TaskStatus("Error", "Failed to complete the adapter microcode update")
                            : new TaskStatus("Success", "Adapter microcode update successful");
                }catch (Exception e){
                    status = new TaskStatus("Error", "Failed to complete the adapter microcode update");
                    LOGGER.error("Exception while executing the microcode update task", e);
                }
                break;
            }
            case TASK_ENABLE_PCM: {
                LOGGER.info("Enable PCM");
		// Success is reported whenever this call returns without throwing.
		restClient.updatePCMPreferences(task.getString(CONST_CEC_MTMS));
                status = new TaskStatus("Success", "Performance collection enabled");
                break;
            }
            default:
                LOGGER.info("Not a supported task for now: "+ taskName);
                // Returns early, so the summary log line below is not written for unsupported
                // tasks.
                return new TaskStatus("Error", "Not a supported operation on this HMC");
        }

        LOGGER.info(taskName + " task executed with status: " + status.getStatus() + " and message: " + status.getErrorMessage());
        return status;
    }

    private Thread spawnThread(Runnable r, String name){
        Thread t = new Thread(r);
        t.setName(name);
        t.start();
        return t;
    }


    private TaskStatus executeCommand(String cmd, int retryCount){
        // Splits on runs of whitespace, e.g. " a  b c " becomes [a, b, c]; quoted arguments are
        // not kept together.
        return executeCommand(cmd.trim().split("\\s+"), retryCount);
    }

    private TaskStatus executeCommand(String[] cmd, int retryCount){

        LOGGER.info("Command to execute is: "+ String.join(" ", cmd));
        try{
                // Error lines come with the output, which is read to its end before the wait, so
                // that a full pipe cannot hold the command up.
                Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Because stderr is merged into stdout, this first line may be an error message,
                // and it is the only text used for classifying failures.
                String response = reader.readLine();
                while (reader.readLine() != null) {
                    // only the first line is kept
                }
                process.waitFor();
            if(process.exitValue() != 0){
                LOGGER.info("Error while executing the command");
                //There is an error
                if (response == null) {
                    // Gives the error-code scan below some text when the command printed nothing.
                    response = "The command ended with exit status " + process.exitValue();
                }

                // With a start count of 3, an HSCL9015 failure sleeps and reruns with 2, then with
                // 1. At 1 no further rerun happens, and the code falls through to classification,
                // which marks HSCL9015 as Retry. That means at most three runs and two delays.
                if(hasHSCL9015(response)){

                    LOGGER.info("Hit with HSCL9015, retrying.. retryCount: " + retryCount);
                    if(retryCount != 1) {
                        Thread.sleep(CONST_RETRY_DELAY);
                        return executeCommand(cmd, --retryCount);
                    }
                }

                // Retry when the first output line contains HSCL9015 or HSCL9010, otherwise Error,
                // with that line as the message.
                String statusCode = (needsRetry(response))?"Retry":"Error";
                return new TaskStatus(statusCode, response);
            }
            else {
                return new TaskStatus("Success", "Successfully executed the task");
            }
        }catch (Exception e){
            // Any exception, including failure to start the process or an interrupted wait or
            // sleep, is reported as Retry.
            LOGGER.info("Unknown exception while executing the command ", e);
            return new TaskStatus("Retry", "Unknown exception while executing the command, retry again");

        }
    }

    private TaskStatus collectLogs(){

        LOGGER.info("TASKS_ATTACHMENT: ---> Collect Logs called for Cloud Connector");

        String cmd = "/opt/hmc-next/cloud-connector/bin/collect_logs.sh";
        boolean uploaded = false;

        try{
            // The script's output is not read; only its exit value decides whether an upload is
            // attempted.
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            // A non-zero exit or a missing zip leaves uploaded false, which yields the Error
            // status below.
            if(process.exitValue() == 0){
                //no issues in collecting the logs, upload them to attachments
                File file = new File(CC_LOG_FILE);
                if(file.exists()){
                    LOGGER.info("TASKS_ATTACHMENT: Log file exists, attempting to upload to cloudant");
                    uploaded = uploadFileToCloudant(file);
                }
            }
        }catch (Exception e){
            LOGGER.info("TASKS_ATTACHMENT: Unknown exception while collecting logs ", e);
            return new TaskStatus("Error", "Unknown exception while collecting logs " );
        }
        if (!uploaded) {
            return new TaskStatus("Error", "CC logs could not be collected and uploaded");
        }
        return new TaskStatus("Success", "CC Logs collected and uploaded");
    }

    private boolean uploadFileToCloudant(File file){

        try {
            Database db = Application.database.getMainDataBaseInstance();
            // The whole zip is read into memory before it is uploaded.
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
            // Stored as attachment "cloud-connector-log.zip" with type application/zip on the
            // document "CloudConnectorLogs", with a null revision argument.
            Response response = db.saveAttachment(bytesIn, "cloud-connector-log.zip", "application/zip", "CloudConnectorLogs", null);
            LOGGER.info("TASKS_ATTACHMENT: response docID :" + response.getId());
            LOGGER.info("TASKS_ATTACHMENT: response rev ID :+"+response.getRev() );
            // Only IOException is caught here; runtime exceptions from the database client
            // propagate to collectLogs, whose catch reports them as Error.
            db.ensureFullCommit();
            return true;
        } catch (IOException e){
            LOGGER.info("TASKS_ATTACHMENT: Exception while uploading the logs");
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    private static boolean needsRetry(String response){

        // Returns true as soon as either of the two retryable codes appears among the extracted
        // codes; other codes are skipped.
        List<String> retCodes = getErrorCodesIfPresent(response);
        for(Iterator<String> itr = retCodes.iterator(); itr.hasNext(); ){
            switch (itr.next()){
                case "HSCL9015":
                case "HSCL9010":
                    return true;
                default:
                    continue;
            }
        }

        return false;
    }

    private static boolean hasHSCL9015(String response){

        List<String> retCodes = getErrorCodesIfPresent(response);
        for(Iterator<String> itr = retCodes.iterator(); itr.hasNext(); ){
            // Matching ignores case, but the extracted code must equal HSCL9015 exactly, e.g.
            // "HSCL9015abc" does not count.
            if("HSCL9015".equalsIgnoreCase(itr.next()))
                return true;
        }

        return false;
    }

    private static List<String> getErrorCodesIfPresent(String response){

        //it will return the list of error codes in the response
        List<String> retCodes = new ArrayList<>();
        // "HSCL" must be uppercase, and \w+ then takes letters, digits and underscores, e.g.
        // "Error HSCL9010: busy" gives [HSCL9010]. Text with no match gives an empty list.
        Pattern pattern = Pattern.compile("HSCL\\w+");
        Matcher matcher = pattern.matcher(response);
        while(matcher.find()){

            retCodes.add(matcher.group());
        }
        LOGGER.info("Return codes: "+ retCodes);
        return retCodes;
    }

}
