/*
 * Reads a management console's type-model-serial, version and name through Simple XML, all three
 * required, and exposes them through getters only, with no setters.
 */
package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root (strict=false)
public class ManagementConsole {
	
	@Element (name="MachineTypeModelAndSerialNumber")
	private MachineTypeModelAndSerialNumber mtms;
	
	@Element (name="VersionInfo")
	private VersionReleaseMaintenance version;
		
	@Element (name="ManagementConsoleName")
	private String name;

	public MachineTypeModelAndSerialNumber getMtms() {
		return mtms;
	}

	public VersionReleaseMaintenance getVersion() {
		return version;
	}
	
	public String getName(){
		return name;
	}
}
