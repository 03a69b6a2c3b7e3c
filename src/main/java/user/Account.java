package user;

import configuration.CloudConnectorConfiguration;

/**
 * An account of the cloud services: its user and its connector configuration.
 */
public interface Account {

	public User getUser();

	public CloudConnectorConfiguration getConfiguration();
}
