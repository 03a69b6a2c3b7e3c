package rest.model;

import org.simpleframework.xml.Root;

/**
 * Nothing reads a serviceable event further, so its children are skipped.
 */
@Root(strict = false, name = "ServiceableEvent")
public class ServiceableEvent {

}
