package rest.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A cluster's Node element, which holds one Node child per member.
 */
@Root(strict = false, name = "Node")
public class Node {

	/**
	 * The inner Node elements sit directly under the outer one with no further wrapper. Null when
	 * there are none.
	 */
	@ElementList(entry = "Node", inline = true, required = false)
	private List<ManagedSystemNode> nodes;

	public List<ManagedSystemNode> getNodes() {
		return nodes;
	}

}
