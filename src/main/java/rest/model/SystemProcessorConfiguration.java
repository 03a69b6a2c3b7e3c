package rest.model;

import org.simpleframework.xml.Root;

/**
 * A managed system's AssociatedSystemProcessorConfiguration. Nothing reads it further, so its
 * children are skipped.
 */
@Root(strict = false, name = "AssociatedSystemProcessorConfiguration")
public class SystemProcessorConfiguration {

}
