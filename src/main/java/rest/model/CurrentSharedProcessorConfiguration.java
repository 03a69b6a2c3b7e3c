/*
 * Maps a partition's shared processor configuration: virtual processor counts, processing unit
 * bounds and current value, runtime units, and the shared pool ID. Each value is optional and
 * stored as the unparsed element text. A caller that compares or sums these values must convert
 * them first, and an absent element yields null rather than zero.
 */
package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "CurrentSharedProcessorConfiguration")
public class CurrentSharedProcessorConfiguration {
	
	@Element(name = "AllocatedVirtualProcessors", required = false)
	private String allocatedVirtualProcessors;
	
	/**
	 * The upper bound for processing units, paired with CurrentMinimumProcessingUnits below. Both
	 * bounds are plain strings, so nothing here checks that the minimum is less than or equal to
	 * the maximum.
	 */
	@Element (name = "CurrentMaximumProcessingUnits", required = false)
	private String currentMaximumProcessingUnits;
	
	@Element(name = "CurrentMinimumProcessingUnits", required = false)
	private String currentMinimumProcessingUnits;
	
	@Element(name = "CurrentProcessingUnits", required = false)
	private String currentProcessingUnits;
	
	@Element(name = "CurrentMinimumVirtualProcessors", required = false)
	private String currentMinimumVirtualProcessors;
	
	@Element(name = "CurrentMaximumVirtualProcessors", required = false)
	private String currentMaximumVirtualProcessors;
	
	/**
	 * Parsed independently of CurrentProcessingUnits, so neither value is computed from the other
	 * in this class.
	 */
	@Element(name = "RuntimeProcessingUnits", required = false)
	private String runtimeProcessingUnits;
	
	/**
	 * Held as text, so two pool IDs can be compared as strings without numeric conversion.
	 */
	@Element(name = "CurrentSharedProcessorPoolID", required = false)
	private String currentSharedProcessorPoolID;
	

	public String getAllocatedVirtualProcessors() {
		return allocatedVirtualProcessors;
	}

	public void setAllocatedVirtualProcessors(String allocatedVirtualProcessors) {
		this.allocatedVirtualProcessors = allocatedVirtualProcessors;
	}

	public String getCurrentMaximumProcessingUnits() {
		return currentMaximumProcessingUnits;
	}

	public void setCurrentMaximumProcessingUnits(
			String currentMaximumProcessingUnits) {
		this.currentMaximumProcessingUnits = currentMaximumProcessingUnits;
	}

	public String getCurrentMinimumProcessingUnits() {
		return currentMinimumProcessingUnits;
	}

	public void setCurrentMinimumProcessingUnits(
			String currentMinimumProcessingUnits) {
		this.currentMinimumProcessingUnits = currentMinimumProcessingUnits;
	}

	public String getCurrentProcessingUnits() {
		return currentProcessingUnits;
	}

	public void setCurrentProcessingUnits(String currentProcessingUnits) {
		this.currentProcessingUnits = currentProcessingUnits;
	}

	public String getCurrentMinimumVirtualProcessors() {
		return currentMinimumVirtualProcessors;
	}

	public void setCurrentMinimumVirtualProcessors(
			String currentMinimumVirtualProcessors) {
		this.currentMinimumVirtualProcessors = currentMinimumVirtualProcessors;
	}

	public String getCurrentMaximumVirtualProcessors() {
		return currentMaximumVirtualProcessors;
	}

	public void setCurrentMaximumVirtualProcessors(
			String currentMaximumVirtualProcessors) {
		this.currentMaximumVirtualProcessors = currentMaximumVirtualProcessors;
	}

	public String getRuntimeProcessingUnits() {
		return runtimeProcessingUnits;
	}

	public void setRuntimeProcessingUnits(String runtimeProcessingUnits) {
		this.runtimeProcessingUnits = runtimeProcessingUnits;
	}

	public String getCurrentSharedProcessorPoolID() {
		return currentSharedProcessorPoolID;
	}

	public void setCurrentSharedProcessorPoolID(String currentSharedProcessorPoolID) {
		this.currentSharedProcessorPoolID = currentSharedProcessorPoolID;
	}

}
