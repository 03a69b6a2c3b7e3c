/*
 * Maps an AssociatedManagedSystem element to its href link alone. Other content is ignored, and an
 * absent href leaves atomLink null.
 */
package rest.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "AssociatedManagedSystem")
public class AssociatedManagedSystem {
	@Attribute(name = "href", required = false)
	private String atomLink;

	public String getAtomLink() {
		return atomLink;
	}

	public void setAtomLink(String atomLink) {
		this.atomLink = atomLink;
	}
	
}
