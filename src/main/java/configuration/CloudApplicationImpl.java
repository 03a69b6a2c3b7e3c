package configuration;

import java.util.List;
import java.util.Objects;

/**
 * An application is identified by its name, so two configurations hold the same application
 * list when they hold the same names.
 */
public class CloudApplicationImpl implements CloudApplication {

	private String name;
	private List<Endpoint> endpoints;

	public CloudApplicationImpl(String name, List<Endpoint> endpoints) {
		this.name = name;
		this.endpoints = endpoints;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public List<Endpoint> getEndpoints() {
		return endpoints;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CloudApplication && Objects.equals(name, ((CloudApplication) o).getName());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return "App: " + name + " " + endpoints;
	}
}
