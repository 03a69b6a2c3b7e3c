/*
 * Named group of data paths that also buffers URL-to-data results in a map until flush clears it.
 */
package configuration;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RESTChildAnchor implements ChildAnchor {
	
	private String name;
	private List<DataPath> dataPaths;
	private Map<String, String> dataMap;
	
	public RESTChildAnchor(String name) {
		this.name = name;
		dataPaths = new ArrayList<>();
		dataMap = new HashMap<>();
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void addDataPath(DataPath path) {
		dataPaths.add(path);
	}
	
	@Override
	public List<DataPath> getDataPaths() {
		return dataPaths;
	}
	
	@Override
	public void put(String url, String data) {
		dataMap.put(url, data);
	}
	
	/**
	 * Returns a snapshot copy, so later put or flush calls do not change maps already handed out.
	 * Guava's copyOf throws on null keys or values.
	 */
	@Override
	public ImmutableMap<String,String> getData() {
		return ImmutableMap.copyOf(dataMap);
	}
	
	@Override
	public void flush() {
		dataMap.clear();
	}

}
