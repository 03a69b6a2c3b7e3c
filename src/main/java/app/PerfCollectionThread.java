package app;

import client.RESTClient;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the collection of performance metrics from the Monitored Console
 */
class PerfCollectionThread implements Runnable {
    private String filename;
    private String uuid;
    private RESTClient restClient;

    private static final Logger LOGGER = LoggerFactory.getLogger(PerfCollectionThread.class);
    /**
     * This is volatile so that a stopCollection call from another thread is seen by the loop in
     * run.
     */
    private volatile boolean stopPerfCollection = false;
    private static final int POLL_INTERVAL = 60000; //1 minute

    /**
     * Constructor for the PerfCollectionThread class
     * @param filename - Name of the file to which performance metrics will be dumped
     * @param uuid - UUID of the connector
     * @param restClient - REST client required for communication with the monitored console
     */
    public PerfCollectionThread(String filename, String uuid, RESTClient restClient) {
        this.filename = filename;
        this.uuid = uuid;
        this.restClient = restClient;
    }

    /**
     *  Stops the performance collection thread
     */
    public void stopCollection() {
        stopPerfCollection = true;
    }

    /**
     * Starts the performance collection thread
     */
    public void startCollection() {
        stopPerfCollection = false;
    }

    @Override
    public void run() {
        while(!stopPerfCollection) {
            try {
                // A missing client or uuid ends the loop after the current sleep instead of
                // retrying each minute.
                if(Objects.isNull(restClient)) {
                    LOGGER.error("REST Client not available - Performance collection terminated");
                    stopPerfCollection = true;
                }else if(Objects.isNull(uuid) || uuid.isEmpty()) {
                    LOGGER.error("Connector uuid is not available - Performance collection terminated");
                    stopPerfCollection = true;
                }else {
                	restClient.getPerformanceMetrics(uuid, filename);
                }
                // The sleep runs even after the flag is set, so stopping can take up to one
                // interval.
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends the collection; the next collect round starts a new thread.
                LOGGER.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
                stopPerfCollection = true;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        LOGGER.info("Performance collection is stopped");
    }
}
