/*
 * Maps a content element whose child can be any of several resource types, one optional field per
 * element name. Any field whose element is absent stays null. A caller therefore reads the getter
 * matching the resource it fetched and must handle null there. Element names are matched exactly,
 * case included.
 */
package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "content", strict = false)
public class Content {

	@Element(name = "ManagedSystem", required = false)
	private ManagedSystem managedSystem;

	@Element(name = "LogicalPartition", required = false)
	private LogicalPartition logicalPartition;

	@Element(name = "ServiceableEvent", required = false)
	private ServiceableEvent serviceableEvent;

	@Element(name = "ManagementConsole", required = false)
	private ManagementConsole managementConsole;
	
	/**
	 * VirtualIOServer elements are parsed into the LogicalPartition type, so getVIOSPartition
	 * returns a LogicalPartition rather than a separate server type.
	 */
	@Element(name = "VirtualIOServer", required = false)
	private LogicalPartition viosPartition;
	
	/**
	 * The XML element is named Group but is mapped to ResourceGroup.
	 */
	@Element(name = "Group", required = false)
	private ResourceGroup resourceGroup;
	
	@Element(name = "Cluster", required = false)
	private Cluster cluster;
	
	@Element(name = "SharedStoragePool", required = false)
	private SharedStoragePool sharedStoragePool;
	
	@Element(name = "Tier", required = false)
	private Tier tier;

	@Element(name = "PowerEnterprisePoolMember", required = false)
	private PowerEnterprisePoolMember pepMember;
	
	@Element(name = "PowerEnterprisePool", required = false)
	private PowerEnterprisePool powerEnterprisePool;
	
	/**
	 * This name and the one below differ only in their capitalised parts, Pcm against PCMSSP, and
	 * each must match its element exactly or the field stays null.
	 */
	@Element(name = "ManagementConsolePcmPreference", required = false)
	private ManagementConsolePcmPreference managementConsolePcmPreference;
	
	@Element(name = "ManagementConsolePCMSSPPreference", required = false)
	private ManagementConsolePCMSSPPreference managementConsolePCMSSPPreference;
	

	public PowerEnterprisePoolMember getPepMember() {
		return pepMember;
	}

	public void setPepMember(PowerEnterprisePoolMember pepMember) {
		this.pepMember = pepMember;
	}

	public PowerEnterprisePool getPowerEnterprisePool() {
		return powerEnterprisePool;
	}

	public void setPowerEnterprisePool(PowerEnterprisePool powerEnterprisePool) {
		this.powerEnterprisePool = powerEnterprisePool;
	}

	

	public LogicalPartition getLogicalPartition() {
		return logicalPartition;
	}

	public void setLogicalPartition(LogicalPartition logicalPartition) {
		this.logicalPartition = logicalPartition;
	}

	public LogicalPartition getVIOSPartition() {
		return viosPartition;
	}

	/**
	 * resourceGroup has a getter but no setter, so the parser fills it through the field itself.
	 */
	public ResourceGroup getResourceGroup() {
		return resourceGroup;
	}

	public void setVIOSPartition(LogicalPartition viosPartition) {
		this.viosPartition = viosPartition;
	}

	public ServiceableEvent getServiceableEvent() {
		return serviceableEvent;
	}

	public void setServiceableEvent(ServiceableEvent serviceableEvent) {
		this.serviceableEvent = serviceableEvent;
	}

	public ManagedSystem getManagedSystem() {
		return managedSystem;
	}

	public void setManagedSystem(ManagedSystem managedSystem) {
		this.managedSystem = managedSystem;
	}

	public ManagementConsole getManagementConsole() {
		return managementConsole;
	}

	public void setManagementConsole(ManagementConsole managementConsole) {
		this.managementConsole = managementConsole;
	}

	public ManagementConsolePcmPreference getManagementConsolePcmPreference() {
		return managementConsolePcmPreference;
	}

	public void setManagementConsolePcmPreference(
			ManagementConsolePcmPreference managementConsolePcmPreference) {
		this.managementConsolePcmPreference = managementConsolePcmPreference;
	}

	public ManagementConsolePCMSSPPreference getManagementConsolePCMSSPPreference() {
		return managementConsolePCMSSPPreference;
	}

	public void setManagementConsolePCMSSPPreference(
			ManagementConsolePCMSSPPreference managementConsolePCMSSPPreference) {
		this.managementConsolePCMSSPPreference = managementConsolePCMSSPPreference;
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public SharedStoragePool getSharedStoragePool() {
		return sharedStoragePool;
	}

	public void setSharedStoragePool(SharedStoragePool sharedStoragePool) {
		this.sharedStoragePool = sharedStoragePool;
	}

	public Tier getTier() {
		return tier;
	}

	public void setTier(Tier tier) {
		this.tier = tier;
	}
	
}
