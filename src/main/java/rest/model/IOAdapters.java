/*
 * Holds the IOAdapterChoice entries listed directly under an IOAdapters element, with no wrapper
 * element around them. The list is required by default, unlike the optional list in FRUContainer.
 */
package rest.model;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "IOAdapters")
public class IOAdapters implements Serializable {

	@ElementList(name = "IOAdapterChoice", inline = true)
	private List<IOAdapterChoice> ioAdapterChoiceList;

	public List<IOAdapterChoice> getIoAdapterChoiceList() {
		return ioAdapterChoiceList;
	}

	public void setIoAdapterChoiceList(List<IOAdapterChoice> ioAdapterChoiceList) {
		this.ioAdapterChoiceList = ioAdapterChoiceList;
	}
}
