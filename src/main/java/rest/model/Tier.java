package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "Tier")
public class Tier {

	/**
	 * Optional; stays null when the tier names no pool.
	 */
	@Element(name = "AssociatedSharedStoragePool", required = false)
	private AssociatedSharedStoragePool associatedSharedStoragePool;

	public AssociatedSharedStoragePool getAssociatedSharedStoragePool() {
		return associatedSharedStoragePool;
	}

}
