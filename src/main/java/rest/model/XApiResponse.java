package rest.model;

import org.simpleframework.xml.Root;

/**
 * The optional X-API-Session of a logon response. Nothing reads it further, so its text and
 * attributes are skipped.
 */
@Root(strict = false, name = "X-API-Session")
public class XApiResponse {

}
