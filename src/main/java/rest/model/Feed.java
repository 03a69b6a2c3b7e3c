package rest.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An Atom feed. Only its entries are read; id, updated, the feed's own link and the rest are
 * skipped because strict is false.
 */
@Root(name = "feed", strict = false)
public class Feed {

	/**
	 * entry elements sit directly under feed with no wrapper, in document order. Null when the feed
	 * has none.
	 */
	@ElementList(entry = "entry", inline = true, required = false)
	private List<Entry> entry;

	public List<Entry> getEntry() {
		return entry;
	}

}
