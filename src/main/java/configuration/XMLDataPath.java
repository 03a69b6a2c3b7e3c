package configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of element names separated by '/', such as "ManagedSystem/SystemName". Each step's name
 * goes into the white list.
 */
public class XMLDataPath implements DataPath {

	private String path;

	public XMLDataPath(String path) {
		this.path = path;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public List<String> getWhiteList() {
		List<String> steps = new ArrayList<>();
		for (String step : path.split("/")) {
			if (!step.trim().isEmpty()) {
				steps.add(step.trim());
			}
		}
		return steps;
	}

	@Override
	public String toString() {
		return path;
	}
}
