/*
 * Holds a managed system's preference flags as Simple XML reads them, and toString builds the
 * matching ManagedSystemPcmPreference XML document by hand from the current field values. Only
 * MachineTypeModelSerialNumber is required on read. Absent boolean elements stay false and absent
 * objects stay null, and nothing is validated or derived between fields.
 */
package rest.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="ManagedSystemPcmPreference", strict=false)
public class ManagedSystemPcmPreference implements Serializable {
	
	private static final long serialVersionUID = 1L;
		
	@Element(name="Metadata", required=false)
	private MetaData metaData;
	
	@Element(name="SystemName", required=false)
	private String systemName;
	
	@Element (name="AggregationEnabled", required=false)
	private boolean aggregationEnabled;
	
	/**
	 * This element is required, so reading a preference without MachineTypeModelSerialNumber
	 * fails. toString also dereferences mtms directly.
	 */
	@Element (name="MachineTypeModelSerialNumber")
	private MachineTypeModelAndSerialNumber mtms;
	
	@Element (name="EnergyMonitorEnabled", required=false)
	private boolean energyMonitorEnabled;
	
	/**
	 * The field name energyMonitorCapabled binds the EnergyMonitoringCapable element, and its
	 * accessors use the same spelling.
	 */
	@Element(name="EnergyMonitoringCapable", required=false)
	private boolean energyMonitorCapabled;

	/**
	 * The long-term, short-term and ComputeLTM flags have no accessors. They are set only when
	 * Simple XML reads the record, and are read only by toString.
	 */
	@Element (name="LongTermMonitorEnabled", required=false)
	private boolean longTermMonitorEnabled;
	
	@Element (name="ShortTermMonitorEnabled", required=false)
	private boolean shortTermMonitorEnabled;
	
	@Element (name="ComputeLTMEnabled", required=false)
	private boolean computeLTMEnabled;
	
	@Element(name="AssociatedManagedSystem", required=false)
	private AssociatedManagedSystem associatedManagedSystem;

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public boolean isAggregationEnabled() {
		return aggregationEnabled;
	}

	public void setAggregationEnabled(boolean aggEnabled) {
		this.aggregationEnabled = aggEnabled;
	}

	public void setMachineTypeModelAndSerialNumber(MachineTypeModelAndSerialNumber mtms){
		this.mtms = mtms;
	}
	
	public MachineTypeModelAndSerialNumber getMachineTypeModelAndSerialNumber(){
		return this.mtms;
	}
	
	public boolean isEnergyMonitorEnabled() {
		return energyMonitorEnabled;
	}

	public void setEnergyMonitorEnabled(boolean energyMonitor) {
		this.energyMonitorEnabled = energyMonitor;
	}

	public boolean isEnergyMonitorCapabled() {
		return energyMonitorCapabled;
	}

	public void setEnergyMonitorCapabled(boolean energyMonitor) {
		this.energyMonitorCapabled = energyMonitor;
	}
	
	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	@Override
	public String toString(){
		return "<ManagedSystemPcmPreference\n" + 
				"\txmlns:ManagedSystemPcmPreference=\"http://www.ibm.com/xmlns/systems/power/firmware/pcm/mc/2012_10/\"\n" + 
				"\txmlns=\"http://www.ibm.com/xmlns/systems/power/firmware/pcm/mc/2012_10/\"\n" + 
				"\txmlns:ns2=\"http://www.w3.org/XML/1998/namespace/k2\" schemaVersion=\"V1_0\">\n" + 
				"<Metadata>\n" + 
				"<Atom>\n" + 
				"<AtomID>" + metaData.getAtom().getAtomID() + "</AtomID>\n" + 
				"</Atom>\n" + 
				"</Metadata>\n" + 
				"<SystemName>" + systemName + "</SystemName>\n" + 
				"<MachineTypeModelSerialNumber schemaVersion=\"V1_0\">\n" + 
				"<MachineType>" + mtms.getMachineType() + "</MachineType>\n" + 
				"<Model>" + mtms.getModel() + "</Model>\n" + 
				"<SerialNumber>" + mtms.getSerialNumber() + "</SerialNumber>\n" + 
				"</MachineTypeModelSerialNumber>\n" + 
				"<EnergyMonitoringCapable>" + energyMonitorCapabled + "</EnergyMonitoringCapable>\n" + 
				"<LongTermMonitorEnabled>" + longTermMonitorEnabled + "</LongTermMonitorEnabled>\n" + 
				"<AggregationEnabled>" + aggregationEnabled + "</AggregationEnabled>\n" + 
				"<ShortTermMonitorEnabled>" + shortTermMonitorEnabled + "</ShortTermMonitorEnabled>\n" + 
				"<ComputeLTMEnabled ksv=\"V1_1_0\">" + computeLTMEnabled + "</ComputeLTMEnabled>\n" + 
				"<EnergyMonitorEnabled>" + energyMonitorEnabled + "</EnergyMonitorEnabled>\n" + 
				"<AssociatedManagedSystem href=\"" + associatedManagedSystem.getAtomLink() + "\" rel=\"related\"/>\n" + 
				"</ManagedSystemPcmPreference>";
	}
}
