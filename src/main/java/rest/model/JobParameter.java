package rest.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Written inside JobParameters. The schemaVersion attribute and both elements are required, so
 * writing fails when any is left null.
 */
@Root(name = "JobParameter")
@Order(elements = { "ParameterName", "ParameterValue" })
public class JobParameter {

	@Attribute
	private String schemaVersion;

	@Element(name = "ParameterName", required = true)
	private String parameterName;

	@Element(name = "ParameterValue", required = true)
	private String parameterValue;

	public void setSchemaVersion(String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

}
