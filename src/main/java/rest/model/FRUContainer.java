/*
 * Wraps a fieldReplaceableUnits element whose FieldReplaceableUnit children sit directly under it.
 * The list is optional, so an element with no children leaves fruList null.
 */
package rest.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "fieldReplaceableUnits")
public class FRUContainer {

	@ElementList(required =  false, inline = true)
	private List<FieldReplaceableUnit> fruList;

	public List<FieldReplaceableUnit> getFruList() {
		return fruList;
	}

	public void setFruList(List<FieldReplaceableUnit> fruList) {
		this.fruList = fruList;
	}
	
	
	
}
