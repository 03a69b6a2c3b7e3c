package rest.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The XML element is named Metadata. Atom is optional and stays null when absent.
 */
@Root(strict = false, name = "Metadata")
public class MetaData implements Serializable {

	@Element(name = "Atom", required = false)
	private Atom atom;

	public Atom getAtom() {
		return atom;
	}

}
