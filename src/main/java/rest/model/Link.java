package rest.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * An Atom link. Only href is read; rel and type are skipped.
 */
@Root(name = "link", strict = false)
public class Link {

	@Attribute(name = "href", required = false)
	private String href;

	public String getHref() {
		return href;
	}

}
