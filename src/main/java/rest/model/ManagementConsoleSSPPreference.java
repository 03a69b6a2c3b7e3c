package rest.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The PCM preference of one shared storage pool. Every element is optional; strings stay null and
 * an absent AggregationEnabled leaves false.
 */
@Root(strict = false, name = "ManagementConsoleSSPPreference")
public class ManagementConsoleSSPPreference {

	@Element(name = "Metadata", required = false)
	private MetaData metaData;

	@Element(name = "SSPName", required = false)
	private String sspName;

	@Element(name = "SSPUDID", required = false)
	private String sspUdId;

	@Element(name = "ClusterName", required = false)
	private String clusterName;

	@Element(name = "ClusterUDID", required = false)
	private String clusterUdId;

	@Element(name = "AggregationEnabled", required = false)
	private boolean aggregationEnabled;

	/**
	 * One ManagedNodeSSPPreferences per node of the pool's cluster, directly under this element with
	 * no wrapper. Null when there are none.
	 */
	@ElementList(entry = "ManagedNodeSSPPreferences", inline = true, required = false)
	private List<ManagedNodeSSPPreferences> managedNodeSSPPreferences;

	public MetaData getMetaData() {
		return metaData;
	}

	public String getSspName() {
		return sspName;
	}

	public String getSspUdId() {
		return sspUdId;
	}

	public String getClusterName() {
		return clusterName;
	}

	public String getClusterUdId() {
		return clusterUdId;
	}

	public boolean isAggregationEnabled() {
		return aggregationEnabled;
	}

	public List<ManagedNodeSSPPreferences> getManagedNodeSSPPreferences() {
		return managedNodeSSPPreferences;
	}

}
