package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "PowerEnterprisePoolMember")
public class PowerEnterprisePoolMember {

	/**
	 * The member's managed system; optional, so getMtms returns null when it is absent.
	 */
	@Element(name = "ManagedSystemMachineTypeModelSerialNumber", required = false)
	private MachineTypeModelAndSerialNumber mtms;

	public MachineTypeModelAndSerialNumber getMtms() {
		return mtms;
	}

}
