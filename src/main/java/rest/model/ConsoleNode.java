/*
 * Maps a console node to its Metadata, hostName and managedTypeModelSerial children. hostName
 * carries no required flag, so it is required by default like the other two, and a missing child
 * makes deserialization throw.
 */
package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ConsoleNode {
	@Element(name = "Metadata", required = true)
	private MetaData metaData;

	@Element(name = "hostName")
	private String hostName;

	@Element(name = "managedTypeModelSerial", required = true)
	private MachineTypeModelAndSerialNumber mtms;
	
	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public MachineTypeModelAndSerialNumber getMtms() {
		return mtms;
	}

	public void setMtms(MachineTypeModelAndSerialNumber mtms) {
		this.mtms = mtms;
	}

}
