package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "SharedStoragePool")
public class SharedStoragePool {

	/**
	 * Optional; stays null when the pool names no cluster.
	 */
	@Element(name = "AssociatedCluster", required = false)
	private AssociatedCluster associatedCluster;

	public AssociatedCluster getAssociatedCluster() {
		return associatedCluster;
	}

}
