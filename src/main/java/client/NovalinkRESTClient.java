package client;

import configuration.Endpoint;

/**
 * REST client for NovaLink; all operations do nothing.
 */
public class NovalinkRESTClient extends RESTClient {

	/**
	 * Always returns false, so callers see NovaLink as never authenticated.
	 */
	@Override
	public boolean login() {
		// Do nothing
		return false;
	}

	@Override
	public boolean reauthenticate(String token) {
		// Do nothing
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see client.RESTClient#getData(configuration.Endpoint)
	 */
	@Override
	public DataReceiver getData(Endpoint ep) {
		// Returns an empty receiver: no root data and isEtagMatch false, which reads as changed
		// data with nothing in it.
		return new DataReceiver(ep);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see client.RESTClient#getPerformanceMetrics(java.lang.String, java.lang.String)
	 */
	@Override
	public void getPerformanceMetrics(String uuid, String filename) {
		// Do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see client.RESTClient#updatePCMPreferences(java.lang.String)
	 */
	@Override
	public void updatePCMPreferences(String cecMTMS) {
		// Do nothing
	}

}
