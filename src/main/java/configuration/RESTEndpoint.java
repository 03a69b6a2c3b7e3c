/*
 * Describes one REST path with its data paths, child anchors, group and query params. A
 * "@children" marker in the last path segment flags a child endpoint, and getEndpoint strips that
 * marker. The two-argument constructor builds a quick-property endpoint with empty lists. The
 * five-argument one takes caller-provided lists and is not a quick-property endpoint.
 */
package configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RESTEndpoint implements Endpoint {
			
	private String name;
	private String endpoint;
	private List<DataPath> data;
	private boolean isQuickPropertyEndpoint;
	private List<ChildAnchor> childAnchors;
	private String group;
	private String queryParams;
	
	private static final String AT_CHILDREN = "@children";
	
	public RESTEndpoint(String name, String endpoint) {
		this.isQuickPropertyEndpoint = true;
		this.data = new ArrayList<DataPath>(1);
		this.childAnchors = new ArrayList<ChildAnchor>(1);
		this.name = name;
		this.endpoint = endpoint;
		group = null;
	}
	
	/**
	 * The lists are stored by reference, so addDataPath and addChildAnchor change the caller's
	 * lists. queryParams stays null until it is set.
	 */
	public RESTEndpoint(String name, String endpoint, String group, List<DataPath> data, List<ChildAnchor> childAnchors) {
		this.name = name;
		this.endpoint = endpoint;
		this.data = data;
		this.group = group;
		this.childAnchors = childAnchors;
		this.isQuickPropertyEndpoint = false;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setEndpoint(String ep) {
		endpoint = ep;
	}
	
	@Override
	public String getEndpoint() {
		String result  = endpoint;
		if(isChildEndpoint()) {
			result = result.replaceAll(AT_CHILDREN, "");
			if(result.charAt(result.length()-1) == '/') {
				result = result.substring(0, result.length()-1);
			}
		} 
		return result;
	}
	
	@Override
	public void addDataPath(DataPath dp) {
		data.add(dp);
	}
	
	@Override
	public List<DataPath> getDataPaths() {
		return data;
	}

	@Override
	public Set<String> generateWhitelist() {
		return generateWhiteListHelper(data);
	}
	
	@Override
	public Set<String> generateWhiteListForChildAnchor(ChildAnchor anchor) {
		return generateWhiteListHelper(anchor.getDataPaths());
	}
	
	/**
	 * The TreeSet merges whitelist entries from all paths, dropping duplicates and keeping them
	 * sorted.
	 */
	private Set<String> generateWhiteListHelper(List<DataPath> dataPaths){
		Set<String> whiteList = new TreeSet<String>();
		for(DataPath dp : dataPaths){
			whiteList.addAll(dp.getWhiteList());
		}
		return whiteList;
	}

	@Override
	public boolean isQuickPropertyEndpoint() {
		return isQuickPropertyEndpoint;
	}
	
	@Override
	public boolean isChildEndpoint() {
		String[] tokens = endpoint.split("/");
		return tokens[tokens.length-1].contains(AT_CHILDREN);
	}
	
	@Override
	public void addChildAnchor(ChildAnchor childAnchor) {
		childAnchors.add(childAnchor);
	}
	
	@Override
	public List<ChildAnchor> getChildAnchors() {
		return childAnchors;
	}

	@Override
	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	public String getGroup() {
		return this.group;
	}
	
	@Override
	public void setQueryParams(String queryParams) {
		this.queryParams = queryParams;
	}
	
	@Override
	public String getQueryParams() {
		return this.queryParams;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Endpoint: name = " + name + "\n endpoint = " + endpoint + "\n data = \n");
		for(DataPath dp: data){
			sb.append(dp.toString() + "\n");
		}
		return sb.toString();
	}	
}
