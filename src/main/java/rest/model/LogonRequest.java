/*
 * Carries the user ID and session-file flag that Simple XML writes as a LogonRequest element in
 * the declared namespace, with schemaVersion as an attribute. @Order puts UserID before
 * GenerateX-API-SessionFile in the output.
 */
package rest.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "LogonRequest")
@NamespaceList({@Namespace(reference="http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/")})
@Order(elements={"UserID", "GenerateX-API-SessionFile"})
public class LogonRequest {

	// @Attribute without required=false makes schemaVersion mandatory for Simple XML.
	@Attribute
	private String schemaVersion;
	
	@Element(name="UserID", required=true)
	private String userID;
	// As a primitive boolean, this defaults to false, so the element is written as false unless
	// setGenerateSessionFile(true) is called first.
	@Element(name="GenerateX-API-SessionFile", required=true)
	private boolean generateSessionFile;
	
	public boolean isGenerateSessionFile() {
		return generateSessionFile;
	}
	public void setGenerateSessionFile(boolean generateSessionFile) {
		this.generateSessionFile = generateSessionFile;
	}
	
	public void setUserID(String id){
		userID = id;
	}
	public String getSchemaVersion() {
		return schemaVersion;
	}
	public void setSchemaVersion(String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}
}
