package rest.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "ManagementConsolePcmPreference")
public class ManagementConsolePcmPreference {

	/**
	 * One ManagedSystemPcmPreference per managed system, directly under this element with no
	 * wrapper. Null when there are none.
	 */
	@ElementList(entry = "ManagedSystemPcmPreference", inline = true, required = false)
	private List<ManagedSystemPcmPreference> managedSystemPcmPreferences;

	public List<ManagedSystemPcmPreference> getManagedSystemPcmPreferences() {
		return managedSystemPcmPreferences;
	}

}
