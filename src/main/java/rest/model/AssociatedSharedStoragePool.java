/*
 * Keeps only the href attribute of an AssociatedSharedStoragePool element as atomLink, null when
 * absent. The class is Serializable with a fixed serialVersionUID.
 */
package rest.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "AssociatedSharedStoragePool")
public class AssociatedSharedStoragePool implements Serializable {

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
