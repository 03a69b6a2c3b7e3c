/*
 * Wraps an optional managedTypeModelSerial element, read by Simple XML into a
 * MachineTypeModelAndSerialNumber, and ignores any other elements.
 */
package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class ManagedSystemNode {

	@Element (name="managedTypeModelSerial", required=false)
	private MachineTypeModelAndSerialNumber mtms;
	
	public MachineTypeModelAndSerialNumber getMtms() {
		return mtms;
	}

	public void setMtms(MachineTypeModelAndSerialNumber mtms) {
		this.mtms = mtms;
	}
}
