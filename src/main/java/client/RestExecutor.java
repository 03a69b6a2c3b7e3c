package client;

import configuration.Endpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares a list of tasks to be executed in parallel. Tasks are {@link RestCaller} object.
 *
 */
public class RestExecutor {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(RestExecutor.class);

    /**
     * Instantiates a new rest executor. Hides the constructor thereby preventing
     * instantiation of this utility class.
     */
    private RestExecutor() {
    }

    /**
     * Execute.
     *
     * @param ep
     *            the end points
     * @param restClient
     *            the rest client
     * @return list of all {@link DataReceiver} objects for each rest call
     * @throws InterruptedException
     *             the interrupted exception
     */
    public static List<DataReceiver> execute(List<Endpoint> ep, RESTClient restClient) throws InterruptedException {

        // One thread per endpoint. An empty list makes newFixedThreadPool throw
        // IllegalArgumentException, since a fixed pool needs at least one thread.
        ExecutorService executor = Executors.newFixedThreadPool(ep.size());

        List<Callable<DataReceiver>> callables = new ArrayList<Callable<DataReceiver>>();

        for (int i = 0; i < ep.size(); i++) {
            callables.add(new RestCaller(restClient, ep.get(i)));
        }

        // Blocks until every call has finished. All calls share one RESTClient, so its session
        // token and static caches are used from several threads at once. The pool is shut down
        // also when the wait is interrupted, so that its threads end.
        List<Future<DataReceiver>> futures;
        try {
            futures = executor.invokeAll(callables);
        } finally {
            executor.shutdown();
        }

        List<DataReceiver> results = new ArrayList<DataReceiver>();

        // Failed calls are logged and skipped, so the results may be shorter than ep and their
        // positions need not match the endpoints.
        for (Future<DataReceiver> future : futures) {
            try {
                LOGGER.info("Adding inventory receiver to results");
                DataReceiver result = future.get();
                results.add(result);
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.info("One of the futures failed with exception, skipping it!");
                LOGGER.error(e.getMessage(), e);
            }
        }

        return results;
    }
}
