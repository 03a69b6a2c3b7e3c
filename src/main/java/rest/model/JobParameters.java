/*
 * Maps the JobParameters block of a job request: a schemaVersion attribute, then JobParameter
 * elements written inline with no wrapper. The root is strict, so unknown content throws when
 * read. The attribute and the list are both required.
 */
package rest.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "JobParameters")
public class JobParameters {

	@Attribute
	private String schemaVersion;

	@ElementList(name = "JobParameter", required = true, inline = true)
	private List<JobParameter> parameterName;

	public String getSchemaVersion() {
		return schemaVersion;
	}

	public void setSchemaVersion(String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	public List<JobParameter> getParameterName() {
		return parameterName;
	}

	public void setParameterName(List<JobParameter> parameterName) {
		this.parameterName = parameterName;
	}
	
}
