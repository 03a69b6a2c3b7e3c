package app;

import client.RESTClient;

import com.cloudant.client.api.model.Response;

import database.TasksConfig;

import java.io.IOException;
import java.util.List;

import model.IBMPowerManagementEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import status.State;

/**
 * Polls the task documents every POLL_INTERVAL ms (10 s) while the application status is ACTIVE.
 * Each open task addressed to this entity that has not been acknowledged runs on its own
 * TaskExecutor thread.
 */
public class TasksRunnable implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(TasksRunnable.class);

	private static final int POLL_INTERVAL = 10000;
	private static final String TASK_STATUS_OPEN = "Open";
	private static final String CONST_HMC_ACK_STATUS_TRUE = "true";
	private static final String CONST_TASKS = "tasks";
	private static final String CONST_TASK_STATUS = "TaskStatus";
	private static final String CONST_HMC_ACK_STATUS = "hmcAcknowledged";

	public static final String CC_LOG_FILE = "/data/cloud-connector-log.zip";

	/**
	 * Volatile so that a write from another thread is seen by the polling loop on its next check.
	 */
	private volatile boolean stopTasksThread = false;
	private IBMPowerManagementEntity entity;
	private RESTClient restClient;

	/**
	 * Constructor.
	 */
	public TasksRunnable(IBMPowerManagementEntity entity, RESTClient restClient) throws IOException {

		this.entity = entity;
		this.restClient = restClient;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Any exception that escapes ends the loop for good and sets the status to
		// TASKS_MONITOR_ERROR. This includes an interrupt during the sleep.
		try {
			while (!stopTasksThread) {
				// code to fetch the tasks config from cloudant
				if (Application.cloudConnectorStatus.getState().equals(State.ACTIVE)) {
					LOGGER.info("Fetching the tasks file from cloudant");
					fetchAndExecuteTasks();
				}
				// wait before polling again
				LOGGER.info("Tasks thread going to sleep for 10 seconds");
				Thread.sleep(POLL_INTERVAL);
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Application.cloudConnectorStatus.setState(State.TASKS_MONITOR_ERROR);
		}
	}

	/**
	 * Fetches every task from the database and executes each one.
	 */
	private void fetchAndExecuteTasks() {

		// Errors are only logged here, so they end the current pass but not the polling loop. A bad
		// task document is skipped, so that the documents after it still run.
		try {

			List<String> taskIDs = Application.database.fetchTaskIDList();

			for (String taskId : taskIDs) {

				String tasksString = Application.database.fetchTask(taskId);

				// A null document is skipped.
				if (tasksString != null) {
					JSONObject taskJson = new JSONObject(tasksString);

					String revisionId = (String) taskJson.get("_rev");

					// Build the config and execute the task
					TasksConfig tasksConfig = new TasksConfig(revisionId, taskJson);

					try {
						executeTask(tasksConfig);
					} catch (Exception e) {
						LOGGER.error("Task document " + taskId + " skipped: " + e.getMessage(), e);
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	private void executeTask(TasksConfig tasksConfig) throws IOException {

		JSONObject taskJSONConfig = tasksConfig.getConfigAsJSON();

		JSONArray tasksArr = taskJSONConfig.getJSONArray(CONST_TASKS);

		JSONArray tasksArrToSetBack = taskJSONConfig.getJSONArray(CONST_TASKS);

		// Only the first task in the array and its first management console are examined. An empty
		// array throws, and fetchAndExecuteTasks skips the document.
		JSONObject taskObject = tasksArr.getJSONObject(0);

		String taskStatus = taskObject.getString(CONST_TASK_STATUS);

		if (TASK_STATUS_OPEN.equalsIgnoreCase(taskStatus)) {
			JSONArray hmcsArr = tasksArr.getJSONObject(0).getJSONArray("ManagementConsoles");

			String hmcMTMS = hmcsArr.getJSONObject(0).getString("mtms");

			// The task is left untouched if it belongs to another console or has any non-null
			// hmcAcknowledged value. Acknowledging before spawning means the next poll does not
			// start the same task again.
			if (hmcMTMS.equalsIgnoreCase(entity.getUniqueIdentifier()) && taskObject.isNull(CONST_HMC_ACK_STATUS)) {

				// Set hmcAcknowledged to true and update the task before executing it.

				LOGGER.info("Task is in Open state and not acknowledged. Acknowledging the task: " + taskObject.getString("ID"));

				Response taskResp = acknowledgeTask(taskObject, tasksArrToSetBack, taskJSONConfig);

				LOGGER.info("Task _rev after acknowledging: " + taskResp.getRev());

				// The revision returned by the update is copied into the config, so later writes
				// of this document carry the current _rev that Cloudant requires.
				taskJSONConfig.put("_rev", taskResp.getRev());

				LOGGER.info("Task acknowledged, Executing the task");
				// Spawn a thread and let the thread execute the task

				TaskExecutor taskExecutor = new TaskExecutor(restClient, taskJSONConfig, tasksArrToSetBack, taskObject);

				// The thread name is the poller's name, "_", and the task Name, e.g.
				// "Thread-3_Throttle".
				spawnThread(taskExecutor, Thread.currentThread().getName() + "_" + taskObject.getString("Name"));
			}
		}

	}

	private Response acknowledgeTask(JSONObject taskObject, JSONArray tasksArrToSetBack, JSONObject taskJSONConfig) {

		// The flag is set on taskObject itself, so it is also present in the taskObject handed to
		// TaskExecutor.
		taskObject.put(CONST_HMC_ACK_STATUS, CONST_HMC_ACK_STATUS_TRUE);

		tasksArrToSetBack.put(0, taskObject);

		taskJSONConfig.put(CONST_TASKS, tasksArrToSetBack);

		LOGGER.info("Task acknowledge built, updating task into cloudant..");

		// If this update throws, no executor thread is spawned for the task.
		return Application.database.updateTasks(taskJSONConfig);
	}

	private Thread spawnThread(Runnable r, String name) {
		Thread t = new Thread(r);
		t.setName(name);
		t.start();
		return t;
	}
}
