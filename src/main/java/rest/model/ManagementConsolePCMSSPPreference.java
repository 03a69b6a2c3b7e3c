package rest.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "ManagementConsolePCMSSPPreference")
public class ManagementConsolePCMSSPPreference {

	/**
	 * One ManagementConsoleSSPPreference per shared storage pool, directly under this element with
	 * no wrapper. Null when there are none.
	 */
	@ElementList(entry = "ManagementConsoleSSPPreference", inline = true, required = false)
	private List<ManagementConsoleSSPPreference> managementConsoleSSPPreferences;

	public List<ManagementConsoleSSPPreference> getManagementConsoleSSPPreferences() {
		return managementConsoleSSPPreferences;
	}

}
