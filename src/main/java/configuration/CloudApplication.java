package configuration;

import java.util.List;

import util.Nameable;

/**
 * An application of the connector: a name and the endpoints its data comes from.
 */
public interface CloudApplication extends Nameable {

	public List<Endpoint> getEndpoints();
}
