package rest.model;

import org.simpleframework.xml.Root;

/**
 * A managed system's AssociatedSystemIOConfiguration. Nothing reads it further, so its children
 * are skipped.
 */
@Root(strict = false, name = "AssociatedSystemIOConfiguration")
public class SystemIOConfiguration {

}
