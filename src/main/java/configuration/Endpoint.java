package configuration;

import java.util.List;
import java.util.Set;

import util.Nameable;

/**
 * This interface represents an endpoint that can be queried using a REST API. 
 *
 */

public interface Endpoint extends Nameable {
	
	/**
	 * Sets the full REST endpoint. This does not include the host and parameters. It is just the path.
	 * @param ep The endpoint.
	 */
	public void setEndpoint(String ep);
	
	/**
	 * Returns the full REST endpoint
	 * @return
	 */
	public String getEndpoint();
	
	/**
	 * Adds a datapath to the endpoint (i.e. a key whose data is expected to be returned from this endpoint) 
	 * @param path
	 */
	public void addDataPath(DataPath path);
	
	/**
	 * This method returns a list of the paths whose data is expected to be retuned from this endpoint
	 * @return
	 */
	public List<DataPath> getDataPaths();
	
	/**
	 * This method generates a whitelist of parms to be queried
	 * @return
	 */
	public Set<String> generateWhitelist();
	
	/**
	 * This method determines if this endpoint represents a subscribable endpoint in the enterprise portal.
	 * @return
	 */
	public boolean isQuickPropertyEndpoint();

	/**
	 * This method determines if the last segment of this endpoint's path refers to child entries.
	 * @return
	 */
	public boolean isChildEndpoint();
	
	/**
	 * Each anchor names sub-entries under a child endpoint and has its own data paths for
	 * generateWhiteListForChildAnchor.
	 */
	public void addChildAnchor(ChildAnchor childAnchor);
	
	/**
	 * RESTEndpoint returns its own list, not a copy, so changes made through the returned list
	 * change the endpoint as well.
	 */
	public List<ChildAnchor> getChildAnchors();
	
	/**
	 * This method generates a whitelist of parms for the give child anchor
	 * @param anchor
	 * @return
	 */
	public Set<String> generateWhiteListForChildAnchor(ChildAnchor anchor);
	
	/**
	 * This method sets the group name. Non-null only when this endpoint is part of a group
	 * @param group
	 */
	public void setGroup(String group);
	
	/**
	 * Returns the group name. Non-null only when this endpoint is part of a group.
	 * @return
	 */
	public String getGroup();
	
	
	/**
	 * Sets the query params for this endpoint. Non-null only when there are specific query params that need to be made.
	 * @param queryParams
	 */
	public void setQueryParams(String queryParams);
		
	/**
	 * Gets the query params for this endpoint. Non-null only when there are specific query params that need to be made.
	 */
	public String getQueryParams();
}
