/*
 * Represents one managed system read by Simple XML. SystemName and Metadata are required; state,
 * addresses, LED flags and the nested processor, memory, I/O and type-model-serial configuration
 * are optional. Besides accessors, it offers a state test that matches substrings or whole values
 * of the state text, an isEqual that compares systems by Metadata AtomID, and two comparator
 * factories for sorting lists by state or by name.
 */
package rest.model;

import java.io.Serializable;
import java.util.Comparator;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class ManagedSystem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Element(name="SystemName")
	private String systemName;
	
	@Element(name="MachineTypeModelAndSerialNumber", required=false)
	private MachineTypeModelAndSerialNumber mtms;
	
	/**
	 * Metadata is required, so every system read from XML carries it. isEqual dereferences this
	 * object's Metadata without a null check.
	 */
	@Element(name="Metadata", required=true)
	private MetaData metaData;
	
	@Element(name = "State",required=false)
	private String state;
	
	/**
	 * Absent LED elements leave these primitive booleans false rather than unknown.
	 */
	@Element(name = "VirtualSystemAttentionLEDState",required = false)
	private boolean virtualSystemAttentionLEDState;
	
	@Element(name="PrimaryIPAddress",required=false)
	private String primaryIPAddress;
	
	@Element(name="ReferenceCode",required=false)
	private String referenceCode;
	
	@Element(name="PhysicalSystemAttentionLEDState", required=false)
	private boolean attentionLEDState;
	
	@Element(name="AssociatedSystemProcessorConfiguration", required=false)
	private SystemProcessorConfiguration spc;
	
	@Element(name="AssociatedSystemMemoryConfiguration", required=false)
	private SystemMemoryConfiguration smc;
	
	@Element(name="AssociatedSystemIOConfiguration",required=false)
	private SystemIOConfiguration systemIOConfiguration;
	
	public SystemIOConfiguration getSystemIOConfiguration() {
		return systemIOConfiguration;
	}
	public void setSystemIOConfiguration(SystemIOConfiguration systemIOConfiguration) {
		this.systemIOConfiguration = systemIOConfiguration;
	}
	public boolean isVirtualSystemAttentionLEDState() {
		return virtualSystemAttentionLEDState;
	}
	public void setVirtualSystemAttentionLEDState(
			boolean virtualSystemAttentionLEDState) {
		this.virtualSystemAttentionLEDState = virtualSystemAttentionLEDState;
	}
	
	public boolean hasConnection(){
		return (state.contains("no connection")) || ("connecting".equalsIgnoreCase(state));
	}
	
	/**
	 * contains is case-sensitive while the incomplete test ignores case, so a state of "Error"
	 * gives false and "Incomplete" gives true. A null state throws NullPointerException.
	 */
	public boolean isErrorState(){
		return (state.contains("error")) || ("incomplete".equalsIgnoreCase(state));
	}
	
	/**
	 * Returns true only when both systems' Metadata Atom AtomIDs are equal, and false for a null
	 * argument or one without Metadata. This object's Metadata, Atom and AtomID must all be
	 * non-null, or the call throws NullPointerException.
	 */
	public boolean isEqual(ManagedSystem sys){
		boolean val = false;
		if (sys != null && sys.getMetaData() != null){
			if (metaData.getAtom().getAtomID().equals(sys.getMetaData().getAtom().getAtomID())){
				val = true;
			}
			return val;
		}
		return val;
		
	}
	
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getPrimaryIPAddress() {
		return primaryIPAddress;
	}
	public void setPrimaryIPAddress(String primaryIPAddress) {
		this.primaryIPAddress = primaryIPAddress;
	}
	public String getReferenceCode() {
		return referenceCode;
	}
	public void setReferenceCode(String referenceCode) {
		this.referenceCode = referenceCode;
	}
	public boolean getAttentionLEDState() {
		return attentionLEDState;
	}
	public void setAttentionLEDState(boolean attentionLEDState) {
		this.attentionLEDState = attentionLEDState;
	}
	
	public MetaData getMetaData() {
		return metaData;
	}
	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}
	public String getSystemName() {
		return systemName;
	}
	public void setSystemName(String name) {
		this.systemName = name;
	}
	public MachineTypeModelAndSerialNumber getMTMS(){
		return mtms;
	}
	public void setMTMS(MachineTypeModelAndSerialNumber mtms){
		this.mtms = mtms;
	}
	public SystemProcessorConfiguration getSPC() {
		return spc;
	}
	public void setSPC(SystemProcessorConfiguration spc) {
		this.spc = spc;
	}
	public SystemMemoryConfiguration getSMC() {
		return smc;
	}
	public void setSMC(SystemMemoryConfiguration smc) {
		this.smc = smc;
	}
	
	/**
	 * Each call returns a new comparator that orders by String.compareTo on state, which is
	 * case-sensitive. For example, "Operating" sorts before "error" because uppercase letters
	 * precede lowercase ones. A system with a null state makes it throw NullPointerException.
	 */
	public static Comparator<ManagedSystem> getStatusComparator(){
		return new Comparator<ManagedSystem>(){

			@Override
			public int compare(ManagedSystem one, ManagedSystem two) {
				String val1 = one.getState();
				String val2 = two.getState();
				return val1.compareTo(val2);				
			}
			
		};
	}
	
	/**
	 * Orders by systemName with the same case-sensitive compareTo and the same
	 * NullPointerException on a null value.
	 */
	public static Comparator<ManagedSystem> getNameComparator(){
		return new Comparator<ManagedSystem>(){

			@Override
			public int compare(ManagedSystem one, ManagedSystem two) {
				String val1 = one.getSystemName();
				String val2 = two.getSystemName();
				return val1.compareTo(val2);				
			}
			
		};
	}
}
