package rest.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * An Atom category. Only the term attribute is read; it stays null when absent.
 */
@Root(name = "category", strict = false)
public class Category {

	@Attribute(name = "term", required = false)
	private String term;

	public String getTerm() {
		return term;
	}

}
