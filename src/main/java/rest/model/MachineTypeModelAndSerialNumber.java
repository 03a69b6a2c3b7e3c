package rest.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Read under several element names (MachineTypeModelAndSerialNumber, MachineTypeModelSerialNumber,
 * managedTypeModelSerial); the children are the same in each. All are optional strings.
 */
@Root(strict = false, name = "MachineTypeModelAndSerialNumber")
public class MachineTypeModelAndSerialNumber implements Serializable {

	@Element(name = "MachineType", required = false)
	private String machineType;

	@Element(name = "Model", required = false)
	private String model;

	@Element(name = "SerialNumber", required = false)
	private String serialNumber;

	public String getMachineType() {
		return machineType;
	}

	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * TYPE-MODEL*SERIAL, the form the blacklist and the tasks use. For example, type "8286", model
	 * "42A" and serial "21AB12X" give "8286-42A*21AB12X".
	 */
	@Override
	public String toString() {
		return machineType + "-" + model + "*" + serialNumber;
	}
}
