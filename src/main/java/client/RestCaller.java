package client;

import configuration.Endpoint;

import java.util.concurrent.Callable;

/**
 * Allows us to run async calls to get data from various end points
 *
 */
public class RestCaller implements Callable<DataReceiver> {

    /** The Rest Client. */
    private RESTClient client;

    /** The end point to call. */
    private Endpoint ep;

    /**
     * Instantiates a new rest caller.
     *
     * @param restClient
     *            - the rest client
     * @param ep
     *            - the end point
     */
    public RestCaller(RESTClient restClient, Endpoint ep) {
        client = restClient;
        this.ep = ep;
    }

    @Override
    public DataReceiver call() throws Exception {
        // Any exception from getData reaches whoever calls Future.get on this task, wrapped in an
        // ExecutionException.
        return client.getData(ep);
    }

}
