package rest.model;

import org.simpleframework.xml.Root;

/**
 * Read from the Group element. Nothing reads it further, so its children are skipped.
 */
@Root(strict = false, name = "Group")
public class ResourceGroup {

}
