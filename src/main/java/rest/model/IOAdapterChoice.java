/*
 * Wraps exactly one IOAdapter child. The child is required by default, so a choice without one
 * fails to parse.
 */
package rest.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "IOAdapterChoice")
public class IOAdapterChoice implements Serializable {

	@Element(name = "IOAdapter")
	private IOAdapter ioAdapter;

	public IOAdapter getIoAdapter() {
		return ioAdapter;
	}

	public void setIoAdapter(IOAdapter ioAdapter) {
		this.ioAdapter = ioAdapter;
	}
}
