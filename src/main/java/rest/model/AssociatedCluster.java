/*
 * Simple XML mapping that keeps only the href attribute of an AssociatedCluster element. With
 * strict = false other content is ignored, and a missing href leaves atomLink null.
 */
package rest.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "AssociatedCluster")
public class AssociatedCluster implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Attribute(name = "href", required = false)
	private String atomLink;

	public String getAtomLink() {
		return atomLink;
	}

	public void setAtomLink(String atomLink) {
		this.atomLink = atomLink;
	}
	
}
