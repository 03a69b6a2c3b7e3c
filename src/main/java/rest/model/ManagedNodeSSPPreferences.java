/*
 * Holds one node's SSP preference record as Simple XML reads it. Every element is optional, and
 * unknown elements are ignored under strict=false. The class only stores the values and exposes
 * them through getters and setters, with no logic of its own.
 */
package rest.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="ManagedNodeSSPPreferences", strict=false)
public class ManagedNodeSSPPreferences implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Element(name="Metadata", required=false)
	private MetaData metaData;
	
	@Element(name="NodeMTMS", required=false)
	private String nodeMTMS;
	
	@Element(name = "NodeCollectionStatus", required=false)
	private String nodeCollectionStatus;
	
	@Element(name = "NodeName", required=false)
	private String nodeName;
	
	/**
	 * nodeId is a primitive int, so an absent NodeId element leaves it at 0 rather than null. That
	 * 0 cannot be told apart from a real id of zero.
	 */
	@Element(name = "NodeId", required=false)
	private int nodeId;
	
	@Element(name = "NodeIPAddress", required=false)
	private String nodeIPAddress;

	public MetaData getMetaData() {
		return metaData;
	}
	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}
	public String getNodeMTMS() {
		return nodeMTMS;
	}
	public void setNodeMTMS(String nodeMTMS) {
		this.nodeMTMS = nodeMTMS;
	}
	public String getNodeCollectionStatus() {
		return nodeCollectionStatus;
	}
	/**
	 * The parameter spelling differs from the field's, but the value goes straight into
	 * nodeCollectionStatus.
	 */
	public void setNodeCollectionStatus(String nodeCoolectionStatus) {
		this.nodeCollectionStatus = nodeCoolectionStatus;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public int getNodeId() {
		return nodeId;
	}
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}
	public String getNodeIPAddress() {
		return nodeIPAddress;
	}
	public void setNodeIPAddress(String nodeIPAddress) {
		this.nodeIPAddress = nodeIPAddress;
	}
}
