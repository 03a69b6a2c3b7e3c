/*
 * Maps a partition's dedicated processor configuration: the current, minimum and maximum processor
 * counts plus RunProcessors. Every value is kept as the raw element text rather than parsed as a
 * number. Callers must convert each value themselves and treat an absent element as null, not
 * zero.
 */
package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "CurrentDedicatedProcessorConfiguration")
public class CurrentDedicatedProcessorConfiguration {
		
	@Element(name = "CurrentMaximumProcessors", required = false)
	private String currentMaximumProcessors;
	
	@Element(name = "CurrentProcessors", required = false)
	private String currentProcessors;
	
	@Element(name = "CurrentMinimumProcessors", required = false)
	private String currentMinimumProcessors;

	/**
	 * Read as a separate element from CurrentProcessors, so the two values are not derived from
	 * each other here.
	 */
	@Element(name = "RunProcessors", required = false)
	private String runProcessors;

	public String getCurrentMaximumProcessors() {
		return currentMaximumProcessors;
	}

	public void setCurrentMaximumProcessors(String currentMaximumProcessors) {
		this.currentMaximumProcessors = currentMaximumProcessors;
	}

	public String getCurrentProcessors() {
		return currentProcessors;
	}

	public void setCurrentProcessors(String currentProcessors) {
		this.currentProcessors = currentProcessors;
	}

	public String getCurrentMinimumProcessors() {
		return currentMinimumProcessors;
	}

	public void setCurrentMinimumProcessors(String currentMinimumProcessors) {
		this.currentMinimumProcessors = currentMinimumProcessors;
	}

	public String getRunProcessors() {
		return runProcessors;
	}

	public void setRunProcessors(String runProcessors) {
		this.runProcessors = runProcessors;
	}
	
}
