package rest.model;

import org.simpleframework.xml.Root;

/**
 * A console's VersionInfo. Nothing reads it further, so its children are skipped.
 */
@Root(strict = false, name = "VersionInfo")
public class VersionReleaseMaintenance {

}
