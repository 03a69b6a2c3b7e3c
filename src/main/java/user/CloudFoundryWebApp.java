/*
 * A WebApp that holds only the hostname given when it is built.
 */
package user;

public class CloudFoundryWebApp implements WebApp {

	private String hostname;

	public CloudFoundryWebApp(String hostname) {
		this.hostname = hostname;
	}
}
