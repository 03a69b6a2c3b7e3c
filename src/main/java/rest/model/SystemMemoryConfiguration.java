package rest.model;

import org.simpleframework.xml.Root;

/**
 * A managed system's AssociatedSystemMemoryConfiguration. Nothing reads it further, so its
 * children are skipped.
 */
@Root(strict = false, name = "AssociatedSystemMemoryConfiguration")
public class SystemMemoryConfiguration {

}
