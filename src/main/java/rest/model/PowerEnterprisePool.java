package rest.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "PowerEnterprisePool")
public class PowerEnterprisePool {

	@Element(name = "Metadata", required = false)
	private MetaData metaData;

	/**
	 * One link per member, inside the PowerEnterprisePoolMembers wrapper. Null when the wrapper is
	 * absent.
	 */
	@ElementList(name = "PowerEnterprisePoolMembers", entry = "link", required = false)
	private List<Link> pepMembers;

	public MetaData getMetaData() {
		return metaData;
	}

	public List<Link> getPepMembers() {
		return pepMembers;
	}

}
