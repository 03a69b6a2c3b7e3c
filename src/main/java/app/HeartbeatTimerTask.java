package app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import model.IBMPowerManagementEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.FileUtil;
import util.NetworkUtil;

/**
 * 
 * Implementation of timer task which writes the heartbeat status of the cloud connector.
 *
 */
public class HeartbeatTimerTask extends TimerTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatTimerTask.class);
	private static final File HEARTBEAT_FILE = new File("/opt/hmc-next/cloud-connector/data/heartbeat.dat");
	private static final String LSHMC_N = "/opt/hsc/bin/lshmc -n -Fipaddrlpar,ipv6addrlpar";


	private IBMPowerManagementEntity entity;
	/**
	 * Static, so it is shared by all task instances. It stays null, and is retried every run,
	 * until a non-link-local address is found.
	 */
	private static String consoleIPs = null;


	public HeartbeatTimerTask(IBMPowerManagementEntity entity) {

		this.entity = entity;
	}

	@Override
	public void run() {

		LOGGER.info("Starting heartbeat...");

		try {
			//write to file the console id, the ntpd state and the console ips

			//check the ntpd state
			LOGGER.info("Writing to ntp status file");

			String ntpdState = NetworkUtil.isActiveNTPD()?"enabled":"disabled";

			/* get console IPs if not already retrieved */

			if (consoleIPs == null) {
				String ips = NetworkUtil.executeCommand(LSHMC_N);

				ips = ips.replaceAll("\"", "");
				String[] addresses = ips.split(",");
				//remove link-local ips starting with fe80
				List<String> list = new ArrayList<>();
				for (int i = 0; i < addresses.length; i++) {
					if (!addresses[i].startsWith("fe80")) {
						list.add(addresses[i]);
					}
				}
				addresses = list.toArray(new String[0]);
				// With only link-local addresses, consoleIPs stays null and is written as the text
				// null.
				if (addresses.length != 0) {//if other than link-local ips exist.
					consoleIPs = String.join(",", addresses);
				}
			}

			//write console ips and ntpd state to heartbeat file
			LOGGER.info("Writing to heartbeat file");
			FileUtil.writeToFile(HEARTBEAT_FILE,"{\"cc\" : \""+ entity.getUniqueIdentifier().trim() +"\", \"ntpd\":\""+ntpdState+"\", \"consoleIPs\":\""+consoleIPs+"\"}\n",true);

		} catch (IOException e) {
			LOGGER.error(e.getMessage(),e);
		}

	}

}
