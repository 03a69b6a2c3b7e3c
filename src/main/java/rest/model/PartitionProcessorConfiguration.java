package rest.model;

import org.simpleframework.xml.Root;

/**
 * Nothing reads a partition's processor configuration further, so its children are skipped.
 */
@Root(strict = false, name = "PartitionProcessorConfiguration")
public class PartitionProcessorConfiguration {

}
