/*
 * Maps the AtomID and AtomCreated children of an Atom element to strings. Both are optional, so
 * either getter returns null when its element is absent. Unknown children are skipped because
 * strict is false.
 */
package rest.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "Atom")
public class Atom implements Serializable {

	@Element(name = "AtomID", required = false)
	private String atomID;

	@Element(name = "AtomCreated", required = false)
	private String atomCreated;

	public String getAtomID() {
		return this.atomID;
	}

	public void setAtomID(String atomID) {
		this.atomID = atomID;
	}

	public String getAtomCreated() {
		return this.atomCreated;
	}

	public void setAtomCreated(String atomCreated) {
		this.atomCreated = atomCreated;
	}
}
