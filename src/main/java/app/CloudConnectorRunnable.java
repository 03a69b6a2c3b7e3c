/*
 * Loads the account configuration from the file, marks the connector ACTIVE, hands the
 * applications, blacklist and console identifier to the CloudConnector singleton, and starts a
 * heartbeat timer. Each loop pass sets the current filters, runs one collection, sleeps, then
 * polls the database configuration and reloads the account when its revision changes. Any
 * exception ends the loop and sets the status to INACTIVE, and the heartbeat timer is cancelled
 * however run exits.
 */
package app;

import client.RESTClient;

import configuration.Blacklist;
import configuration.CloudApplication;
import configuration.CloudConnectorConfigurationParser;
import configuration.Filter;

import database.Cloudant;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import model.IBMPowerManagementEntity;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import status.State;

import user.Account;

import util.JSONUtil;

/**
 * 
 * Runs the cloud connector collection loop and reloads its configuration when it changes.
 *
 */
public class CloudConnectorRunnable implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(CloudConnectorRunnable.class);
	/**
	 * Used both as the pause between collection passes and as the heartbeat period: 1000*60 =
	 * 60000 ms.
	 */
	private static final int POLL_INTERVAL = 1000*60;//ms
	private static final int SLEEP_TIME = 10*1000;//ms
	private static final String HEARTBEAT_TIMER_NAME = "HEARTBEAT";
	private Timer heartbeatTimer;
	
	/**
	 * Volatile so a shutdown call from another thread is seen here; it is checked only at the top
	 * of each pass.
	 */
	private volatile boolean running;
	private File config;
	private IBMPowerManagementEntity entity;
	private RESTClient restClient;
	private String lastRevisionId;


	public CloudConnectorRunnable(File config, IBMPowerManagementEntity entity, RESTClient restClient) throws IOException {

		this.running = true;
		this.config = config;
		this.entity = entity;
		this.restClient = restClient;
		// Starting empty means the first database revision that differs from it is treated as a
		// configuration change.
		this.lastRevisionId = "";
		this.heartbeatTimer = new Timer(HEARTBEAT_TIMER_NAME); 
	}

	@Override
	public void run() {

		
		try {
			
			CloudConnector cloudConnector = CloudConnector.getInstance();
			Account acct = init(); 
			Application.cloudConnectorStatus.setState(State.ACTIVE);
			
			Set<CloudApplication> apps = acct.getConfiguration().getApplications();
			Blacklist blackList = acct.getConfiguration().getBlacklist();
			Application.blackListManager.setBlackList(blackList);
			String uuid = entity.getUniqueIdentifier().trim(); 
			cloudConnector.init(apps,restClient,uuid);
			
			//start the heartbeat timer
			heartbeatTimer.scheduleAtFixedRate(new HeartbeatTimerTask(entity), 0, POLL_INTERVAL);

			
			// Collection runs before the first sleep, so data is gathered as soon as the loop
			// starts.
			while(running) {
				
				/* collect using this configuration */
				
				List<Filter> filterList = acct.getConfiguration().getFilters();
				
				// Filters are read from acct on every pass, so filters from a reloaded account
				// apply to the next collect.
				cloudConnector.setFilterList(filterList);
				cloudConnector.collect();

				LOGGER.info("Going to sleep for 1 minute...");
				Thread.sleep(POLL_INTERVAL);
				LOGGER.info("Awake...");
				
				//poll changes from cloudant
				Cloudant.CloudConnectorConfig cloudConnectorConfig = Application.database.getCloudConnectorConfig();
				// With no database configuration this pass skips the change check and loops again.
				if (cloudConnectorConfig != null) {
					String revisionId = cloudConnectorConfig.getRevision();

					if (!revisionId.equals(lastRevisionId)) {
						LOGGER.info("Configuration file has changed - Updating cloud connector...");
						lastRevisionId = revisionId;

						acct = init(cloudConnectorConfig.getConfigAsJSON());

						boolean isAppsListUpdate = false;
						
						/* check if app list has changed */
						Set<CloudApplication> currApps = acct.getConfiguration().getApplications();
						// Compares by Set equality, so the result depends on CloudApplication's
						// equals.
						if (!currApps.equals(apps )) {
							LOGGER.info("New app list.");
							apps = currApps;
							isAppsListUpdate = true;
						}
						
						/* check if the bl has changed */
						blackList = acct.getConfiguration().getBlacklist();
						boolean isUpdated = Application.blackListManager.updateCache(blackList);
						// The ETag cache is cleared on every revision change, even when neither
						// the blacklist nor the app list differ.
						restClient.clearETagCache();
						Application.blackListManager.setBlackList(blackList);
						
						if(isUpdated || isAppsListUpdate) {
							//restart filebeat daemon process
							LOGGER.info("Restarting daemon to update filebeat yml");
							// exec does not wait for the command; the SLEEP_TIME pause of 10 s
							// follows instead.
							Runtime.getRuntime().exec("systemctl restart filebeat");                 
							LOGGER.info("Waiting for shutdown to trigger...");
							Thread.sleep(SLEEP_TIME);
						}

					} else {
						LOGGER.info("Configuration file is unchanged.");
					}
				}
				
			}
			
		} catch (IOException | InterruptedException  e) {
			// Both handlers end the loop for good; run is not restarted from here.
			LOGGER.error(e.getMessage(), e);
			Application.cloudConnectorStatus.setState(State.INACTIVE);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Application.cloudConnectorStatus.setState(State.INACTIVE);
		} finally {
			// Stops the heartbeat whether run ended by shutdown or by an exception.
			heartbeatTimer.cancel();
		}

	}

	
	private Account init() throws IOException {
		JSONObject configJSON = JSONUtil.createJSONObjectFromFile(config);
		return init(configJSON);
	}
	
	private Account init(JSONObject config) throws IOException {
		return CloudConnectorConfigurationParser.getInstance().extractAccount(config);
	}
	
	private IBMPowerManagementEntity getConsole(){
		return this.entity;
	}

	/**
	 * Use this method to end the daemon.
	 */
	public void shutdown() {
		LOGGER.info("Shutting down...");
		// Only clears the flag, so a pass already sleeping finishes its 60 s sleep and
		// configuration check before the loop ends.
		this.running = false;
	}

}
