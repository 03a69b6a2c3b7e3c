package rest.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Written inside JobRequest. The schemaVersion attribute and both elements are required, so
 * writing fails when any is left null.
 */
@Root(name = "RequestedOperation")
@Order(elements = { "OperationName", "GroupName" })
public class RequestedOperation {

	@Attribute
	private String schemaVersion;

	@Element(name = "OperationName", required = true)
	private String operationName;

	@Element(name = "GroupName", required = true)
	private String groupName;

	public void setSchemaVersion(String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

}
