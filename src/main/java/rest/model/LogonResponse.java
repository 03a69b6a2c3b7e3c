/*
 * Receives a logon reply through Simple XML: the session file text, which must be present, and an
 * optional X-API-Session element mapped to XApiResponse. strict=false lets any other elements in
 * the reply be ignored.
 */
package rest.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(strict=false)
@NamespaceList( { @Namespace(reference="http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/"),
   				  @Namespace(reference="http://www.w3.org/XML/1998/namespace/k2", prefix="ns2")
   			    }
   			  )
public class LogonResponse {

	// schemaVersion is read but has no accessor. A reply without this attribute fails to read,
	// because it is required by default.
	@Attribute
	private String schemaVersion;
	
	@Element(required=true, name="X-API-SessionFile")
	private String xAPISessionFile;
	
	@Element(name="X-API-Session", required=false)
	private XApiResponse xApiSession;
	
	public XApiResponse getxApiSession() {
		return xApiSession;
	}
	public void setxApiSession(XApiResponse xApiSession) {
		this.xApiSession = xApiSession;
	}

	public String getxAPISessionFile() {
		return xAPISessionFile;
	}
	public void setxAPISessionFile(String xAPISessionFile) {
		this.xAPISessionFile = xAPISessionFile;
	}
}
