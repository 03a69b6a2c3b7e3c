/*
 * Maps an IOAdapter element to six string fields. No annotation sets required, so each element
 * defaults to required and parsing throws if any of the six is missing, unlike the optional fields
 * of FieldReplaceableUnit. Unknown children are still skipped because strict is false.
 */
package rest.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "IOAdapter")
public class IOAdapter implements Serializable {

	@Element(name = "AdapterID")
	private String adapterID;

	@Element(name = "Description")
	private String description;

	@Element(name = "DeviceName")
	private String deviceName;

	/**
	 * Holds the connector name exactly as it appears in the XML, without any trimming or parsing.
	 */
	@Element(name = "DynamicReconfigurationConnectorName")
	private String dynamicReconfigurationConnectorName;

	@Element(name = "PhysicalLocation")
	private String physicalLocation;

	@Element(name = "UniqueDeviceID")
	private String uniqueDeviceID;

	public String getAdapterID() {
		return adapterID;
	}

	public void setAdapterID(String adapterID) {
		this.adapterID = adapterID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDynamicReconfigurationConnectorName() {
		return dynamicReconfigurationConnectorName;
	}

	public void setDynamicReconfigurationConnectorName(
			String dynamicReconfigurationConnectorName) {
		this.dynamicReconfigurationConnectorName = dynamicReconfigurationConnectorName;
	}

	public String getPhysicalLocation() {
		return physicalLocation;
	}

	public void setPhysicalLocation(String physicalLocation) {
		this.physicalLocation = physicalLocation;
	}

	public String getUniqueDeviceID() {
		return uniqueDeviceID;
	}

	public void setUniqueDeviceID(String uniqueDeviceID) {
		this.uniqueDeviceID = uniqueDeviceID;
	}

}
