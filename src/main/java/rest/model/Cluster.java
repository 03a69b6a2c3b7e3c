/*
 * Maps a Cluster element to its Metadata and Node children. Metadata is required, so parsing
 * throws when it is missing, while an absent Node leaves the node field null. Content holds one of
 * these under its Cluster element.
 */
package rest.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Cluster", strict = false)
public class Cluster implements Serializable {
	private static final long serialVersionUID = 8059661080396448333L;

	@Element(name = "Metadata", required = true)
	private MetaData metaData;
	
	@Element(name = "Node", required = false)
	private Node node;
	
	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

}
