/*
 * Reads a JobResponse and keeps only its optional RequestURL text, skipping every other child
 * because strict is false.
 */
package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "JobResponse", strict = false)
public class JobResponse {
	@Element(name = "RequestURL", required = false)
	private String requestURL;

	public String getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

}
