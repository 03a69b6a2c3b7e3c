/*
 * Carries one endpoint fetch result: the endpoint, the raw entry strings kept after filtering, and
 * a flag that HMCRESTClient.getData sets when the ETag shows no change.
 */
package client;

import configuration.Endpoint;

import java.util.ArrayList;
import java.util.List;

public class DataReceiver {

	private boolean isEtagMatch;
	private Endpoint ep;

	/**
	 * Starts empty, so a receiver returned before setRootData is called, as on an ETag match or a
	 * null feed, holds no entries.
	 */
	private List<String> rootData;

	public DataReceiver(Endpoint ep) {
		this.ep = ep;
		rootData = new ArrayList<String>();
		isEtagMatch = false;
	}

	public Endpoint getEndpoint() {
		return ep;
	}

	public boolean isEtagMatch() {
		return isEtagMatch;
	}

	public void setIsEtagMatch(boolean isEtagMatch) {
		this.isEtagMatch = isEtagMatch;
	}

	public List<String> getRootData() {
		return rootData;
	}

	public void setRootData(List<String> rootData) {
		this.rootData = rootData;
	}
}
