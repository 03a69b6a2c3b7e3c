package rest.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One Atom entry, read either inside a Feed or alone as a whole document. Every part is optional
 * and stays null when absent.
 */
@Root(name = "entry", strict = false)
public class Entry {

	/**
	 * link elements sit directly under entry with no wrapper, in document order.
	 */
	@ElementList(entry = "link", inline = true, required = false)
	private List<Link> link;

	@Element(name = "category", required = false)
	private Category category;

	@Element(name = "content", required = false)
	private Content content;

	public List<Link> getLink() {
		return link;
	}

	public Category getCategory() {
		return category;
	}

	public Content getContent() {
		return content;
	}

}
