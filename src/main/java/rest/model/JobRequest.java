/*
 * Builds a job request document with a JobRequest root that carries a schemaVersion attribute,
 * then RequestedOperation, then JobParameters. @Order fixes that element order on output whatever
 * the field order. The namespace list declares namespaces on the root, and strict parsing is left
 * on.
 */
package rest.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "JobRequest")
@NamespaceList({
		// The first two entries share one reference, once under the JobRequest prefix and once as
		// the default namespace, and a third is bound to ns2.
		@Namespace(reference = "http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/", prefix = "JobRequest"),
		@Namespace(reference = "http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/"),
		@Namespace(reference = "http://www.w3.org/XML/1998/namespace/k2", prefix = "ns2") })
@Order(elements = { "RequestedOperation", "JobParameters" })
public class JobRequest {
	@Attribute
	private String schemaVersion;

	@Element(name = "RequestedOperation", required = true)
	private RequestedOperation requestedOperation;

	@Element(name = "JobParameters", required = true)
	private JobParameters jobParameters;

	public String getSchemaVersion() {
		return schemaVersion;
	}

	public void setSchemaVersion(String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	public RequestedOperation getRequestedOperation() {
		return requestedOperation;
	}

	public void setRequestedOperation(RequestedOperation requestedOperation) {
		this.requestedOperation = requestedOperation;
	}

	public JobParameters getJobParameters() {
		return jobParameters;
	}

	public void setJobParameters(JobParameters jobParameters) {
		this.jobParameters = jobParameters;
	}

}
