/*
 * Bundles a user, web app, organization and connector configuration into one Account. Only the
 * user and configuration have getters, and each field stores the reference passed to the
 * constructor.
 */
package user;

import configuration.CloudConnectorConfiguration;

public class POWERCloudServicesAccount implements Account {

	private User user;
	private WebApp webApp;
	private Organization organization;
	private CloudConnectorConfiguration configuration;

	public POWERCloudServicesAccount(User user, WebApp webApp, Organization organization, CloudConnectorConfiguration configuration) {
		this.user = user;
		this.webApp = webApp;
		this.organization = organization;
		this.configuration = configuration;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public CloudConnectorConfiguration getConfiguration() {
		return configuration;
	}
}
