/*
 * Binds one logical partition record between XML, through Simple XML, and JSON, through Jackson,
 * holding every value exactly as received. Simple XML fills and writes the annotated fields
 * directly, while the getters and setters give the rest of the program plain access. No method
 * derives one field from another except getState, which forwards to getPartitionState. Nested
 * memory, processor and managed-system link data sit in their own model types. isEqual decides
 * whether two records are the same partition by comparing their Metadata AtomID; equals is not
 * used for that.
 */
package rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict=false lets Simple XML skip elements and attributes the class does not declare, so a
 * payload with extra elements still reads. ignoreUnknown does the same for Jackson when it meets
 * unrecognized JSON properties.
 */
@Root(strict=false)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName("")
public class LogicalPartition implements Serializable {

	/**
	 * Fixed at 1L; changing it makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Optional when reading; isEqual returns false when either partition has none.
	 */
	@Element (name = "Metadata",required = false)
	private MetaData metaData;
	
	@JsonProperty
	@Element (name="PartitionName")
	private String partitionName;
	
	@JsonProperty
	@Element (name="PartitionID")
	private String partitionID;
	
	@JsonProperty
	@Element (name="PartitionState")
	private String partitionState;
	
	@JsonProperty
	@Element (name="PartitionType")
	private String partitionType;
	
	/**
	 * UUID and PartitionUUID below are two distinct elements bound to separate fields. getUUID and
	 * setUUID read and write only this one.
	 */
	@Element (name="UUID", required=false)
	private String uuid;
	
	@Element (name="ReferenceCode", required=false)
	private String referenceCode;
	
	@Element (name="Hostname", required=false)
	private String hostname;
	
	/**
	 * Memory and processor amounts are kept as element text, not parsed to numbers, so callers
	 * that need arithmetic must convert them.
	 */
	@Element (name="CurrentMemory", required=false)
	private String currentMemory;
	
	@Element (name="CurrentProcessors", required=false)
	private String currentProcessors;
	
	/**
	 * Nested elements map to their own model types, and each stays null when its element is absent
	 * from the XML.
	 */
	@Element (name="AssociatedManagedSystem", required=false)
	private AssociatedManagedSystem associatedManagedSystem;
	
	@Element (name="PartitionMemoryConfiguration", required=false)
	private PartitionMemoryConfiguration partitionMemoryConfiguration;
	
	@Element (name="PartitionProcessorConfiguration", required=false)
	private PartitionProcessorConfiguration partitionProcessorConfiguration;
	
	@Element (name="OperatingSystemVersion", required=false)
	private String operatingSystemVersion;
	
	/**
	 * Flag-like elements such as this one and the Is... fields below are stored as raw strings.
	 * Callers therefore compare text instead of reading a boolean, and an absent element leaves
	 * the field null.
	 */
	@Element (name="AllowPerformanceDataCollection", required=false)
	private String allowPerformanceDataCollection;
	
	@Element (name = "AvailabilityPriority", required = false)
	private String availabilityPriority;

	@Element(name="KeylockPosition", required=false)
	private String keylockPosition;
	
	@Element(name="PartitionUUID", required=false)
	private String partitionUUID;
	
	@Element(name="IsVirtualServiceAttentionLEDOn", required=false)
	private String isVirtualServiceAttentionLEDOn;
	
	@Element(name="IsConnectionMonitoringEnabled", required=false)
	private String isConnectionMonitoringEnabled;
	
	@Element(name="IsServicePartition", required=false)
	private String isServicePartition;
	
	@Element(name="SuspendCapable", required=false)
	private String suspendCapable;
	
	@Element(name="ResourceMonitoringControlState", required=false)
	private String resourceMonitoringControlState;
	
	@Element(name="ResourceMonitoringIPAddress", required=false)
	private String resourceMonitoringIPAddress;
	
	@Element(name="UsesHighSpeedLinkOpticonnect", required=false)
	private String usesHighSpeedLinkOpticonnect;
	
	@Element(name="UsesVirtualOpticonnect", required=false)
	private String usesVirtualOpticonnect;
	
	@Element(name="IsRestrictedIOPartition", required=false)
	private String isRestrictedIOPartition;
	
	@Element(name="DesignatedIPLSource", required=false)
	private String designatedIPLSource;
	
	
	public String getUsesHighSpeedLinkOpticonnect() {
		return usesHighSpeedLinkOpticonnect;
	}

	public void setUsesHighSpeedLinkOpticonnect(String usesHighSpeedLinkOpticonnect) {
		this.usesHighSpeedLinkOpticonnect = usesHighSpeedLinkOpticonnect;
	}

	public String getUsesVirtualOpticonnect() {
		return usesVirtualOpticonnect;
	}

	public void setUsesVirtualOpticonnect(String usesVirtualOpticonnect) {
		this.usesVirtualOpticonnect = usesVirtualOpticonnect;
	}

	public String getIsRestrictedIOPartition() {
		return isRestrictedIOPartition;
	}

	public void setIsRestrictedIOPartition(String isRestrictedIOPartition) {
		this.isRestrictedIOPartition = isRestrictedIOPartition;
	}

	public String getDesignatedIPLSource() {
		return designatedIPLSource;
	}

	public void setDesignatedIPLSource(String designatedIPLSource) {
		this.designatedIPLSource = designatedIPLSource;
	}

	public String getResourceMonitoringIPAddress() {
		return resourceMonitoringIPAddress;
	}

	public void setResourceMonitoringIPAddress(String resourceMonitoringIPAddress) {
		this.resourceMonitoringIPAddress = resourceMonitoringIPAddress;
	}

	public String getResourceMonitoringControlState() {
		return resourceMonitoringControlState;
	}

	public void setResourceMonitoringControlState(
			String resourceMonitoringControlState) {
		this.resourceMonitoringControlState = resourceMonitoringControlState;
	}

	public String getSuspendCapable() {
		return suspendCapable;
	}

	public void setSuspendCapable(String suspendCapable) {
		this.suspendCapable = suspendCapable;
	}

	public String getIsServicePartition() {
		return isServicePartition;
	}

	public void setIsServicePartition(String isServicePartition) {
		this.isServicePartition = isServicePartition;
	}

	public String getIsConnectionMonitoringEnabled() {
		return isConnectionMonitoringEnabled;
	}

	public void setIsConnectionMonitoringEnabled(
			String isConnectionMonitoringEnabled) {
		this.isConnectionMonitoringEnabled = isConnectionMonitoringEnabled;
	}

	public String getIsVirtualServiceAttentionLEDOn() {
		return isVirtualServiceAttentionLEDOn;
	}

	public void setIsVirtualServiceAttentionLEDOn(
			String isVirtualServiceAttentionLEDOn) {
		this.isVirtualServiceAttentionLEDOn = isVirtualServiceAttentionLEDOn;
	}

	public String getPartitionUUID() {
		return partitionUUID;
	}

	public void setPartitionUUID(String partitionUUID) {
		this.partitionUUID = partitionUUID;
	}

	public String getKeylockPosition() {
		return keylockPosition;
	}

	public void setKeylockPosition(String keylockPosition) {
		this.keylockPosition = keylockPosition;
	}

	public void setAvailabilityPriority(String availabilityPriority){
		this.availabilityPriority = availabilityPriority;
	}
	
	public String getAvailabilityPriority(){
		return this.availabilityPriority;
	}
	
	public void setAllowPerformanceDataCollection(String allowPerformanceDataCollection){
		this.allowPerformanceDataCollection = allowPerformanceDataCollection;
	}
	
	public String getAllowPerformanceDataCollection(){
		return this.allowPerformanceDataCollection;
	}
	
	public String getOperatingSystemVersion() {
		return operatingSystemVersion;
	}

	public void setOperatingSystemVersion(String operatingSystemVersion) {
		this.operatingSystemVersion = operatingSystemVersion;
	}

	public String getCurrentMemory() {
		return currentMemory;
	}

	public void setCurrentMemory(String currentMemory) {
		this.currentMemory = currentMemory;
	}

	public String getCurrentProcessors() {
		return currentProcessors;
	}

	public void setCurrentProcessors(String currentProcessors) {
		this.currentProcessors = currentProcessors;
	}

	/**
	 * The accessor names use UUID in capitals while the field is uuid. This pair reads and writes
	 * the UUID element, not PartitionUUID.
	 */
	public void setUUID(String uuid){
		this.uuid = uuid;
	}
	
	public String getUUID(){
		return this.uuid;
	}
	
	public PartitionMemoryConfiguration getPartitionMemoryConfiguration() {
		return partitionMemoryConfiguration;
	}

	public void setPartitionMemoryConfiguration(
			PartitionMemoryConfiguration partitionMemoryConfiguration) {
		this.partitionMemoryConfiguration = partitionMemoryConfiguration;
	}

	public PartitionProcessorConfiguration getPartitionProcessorConfiguration() {
		return partitionProcessorConfiguration;
	}

	public void setPartitionProcessorConfiguration(
			PartitionProcessorConfiguration partitionProcessorConfiguration) {
		this.partitionProcessorConfiguration = partitionProcessorConfiguration;
	}

	public String getReferenceCode() {
		return referenceCode;
	}

	public void setReferenceCode(String referenceCode) {
		this.referenceCode = referenceCode;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}


	/**
	 * Two partitions match when their Metadata AtomIDs are equal. Returns false when lpar is null
	 * or either partition has no Metadata. Throws NullPointerException if this object's Atom or its
	 * AtomID is null. equals and hashCode are not overridden, so collections still compare by
	 * reference.
	 */
	public boolean isEqual(LogicalPartition lpar){
		// val starts false, so every path that skips the AtomID comparison reports no match.
		boolean val = false;
		if (lpar != null && lpar.getMetaData() != null && metaData != null){
			// The AtomID alone decides the result. Name, ID and state are not compared, so two
			// reads of the same partition whose state changed in between still match.
			if (metaData.getAtom().getAtomID().equals(lpar.getMetaData().getAtom().getAtomID())){
				val = true;
			}
			return val;
		}
		return val;
	}

	
	public AssociatedManagedSystem getAssociatedManagedSystem() {
		return associatedManagedSystem;
	}

	public void setAssociatedManagedSystem(
			AssociatedManagedSystem associatedManagedSystem) {
		this.associatedManagedSystem = associatedManagedSystem;
	}

	/**
	 * Returns the object isEqual compares through. It is null when the Metadata element was
	 * absent.
	 */
	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public String getPartitionName() {
		return partitionName;
	}

	public void setPartitionName(String partitionName) {
		this.partitionName = partitionName;
	}

	public String getPartitionID() {
		return partitionID;
	}

	public void setPartitionID(String partitionID) {
		this.partitionID = partitionID;
	}

	public String getPartitionState() {
		return partitionState;
	}

	/**
	 * Alias for getPartitionState that returns the same field, so both names always give the same
	 * value.
	 */
	public String getState() {
		return this.getPartitionState();
	}
	
	public void setPartitionState(String partitionState) {
		this.partitionState = partitionState;
	}

	public String getPartitionType() {
		return partitionType;
	}

	public void setPartitionType(String partitionType) {
		this.partitionType = partitionType;
	}

	/**
	 * Static accessor for the constant. It returns 1L regardless of any instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
