package rest.model;

import org.simpleframework.xml.Root;

/**
 * Nothing reads a partition's memory configuration further, so its children are skipped.
 */
@Root(strict = false, name = "PartitionMemoryConfiguration")
public class PartitionMemoryConfiguration {

}
