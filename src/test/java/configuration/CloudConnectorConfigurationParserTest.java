/*
 * Parses the example configuration file into an account and checks what the parser extracts from
 * it: enabled applications, endpoint query parameters and field whitelists, filters, the blacklist
 * and credentials. It also checks that a filters value that is not an object yields no filters,
 * and that sets of applications compare by name only.
 */
package configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import user.Account;

class CloudConnectorConfigurationParserTest {

	private static JSONObject example() throws Exception {
		// Read again on each call, so a test can change its copy without affecting the others.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("examples/cloud-connector.config")), "UTF-8"));
	}

	@Test
	void exampleGivesEnabledAppsFiltersBlacklistAndCredentials() throws Exception {
		Account account = CloudConnectorConfigurationParser.getInstance().extractAccount(example());
		CloudConnectorConfiguration config = account.getConfiguration();

		// Keyed by name, so lookups do not depend on the order of the returned set.
		Map<String, CloudApplication> apps = new TreeMap<>();
		for (CloudApplication app : config.getApplications()) {
			apps.put(app.getName(), app);
		}
		// Only enabled applications are returned; Events is left out until the last test enables
		// it.
		assertEquals(Set.of("Inventory", "Performance"), apps.keySet());

		Endpoint ms = apps.get("Inventory").getEndpoints().get(0);
		Endpoint lpar = apps.get("Inventory").getEndpoints().get(1);
		assertEquals("", ms.getQueryParams());
		assertEquals("group=Advanced", lpar.getQueryParams());
		assertTrue(ms.generateWhitelist().containsAll(Set.of("ManagedSystem", "SystemName", "SerialNumber")));
		assertEquals("VirtualIOServer", ms.getChildAnchors().get(0).getName());

		assertEquals(1, config.getFilters().size());
		// The single filter maps Server-1 to SRV-1.
		assertEquals("SRV-1", config.getFilters().get(0).apply("Server-1"));
		assertTrue(config.getBlacklist().contains("9009-22A*2222222"));
		assertEquals("ccdb", config.getDatabaseCredential().getDatabaseName());
		assertEquals("5044", account.getUser().getCredential().getFilebeatPort());
	}

	@Test
	void filtersThatAreNotAnObjectGiveNoFilter() throws Exception {
		JSONObject o = example();
		o.put("filters", "old");
		assertTrue(CloudConnectorConfigurationParser.getInstance().extractAccount(o).getConfiguration().getFilters().isEmpty());
	}

	@Test
	void applicationListsCompareByName() throws Exception {
		JSONObject o = example();
		Set<CloudApplication> before = CloudConnectorConfigurationParser.getInstance().extractAccount(o).getConfiguration().getApplications();
		// Removing an endpoint leaves the sets equal, so equality ignores endpoints; enabling
		// Events adds an application and makes the sets differ.
		o.getJSONObject("apps").getJSONObject("Inventory").getJSONArray("endpoints").remove(1);
		assertEquals(before, CloudConnectorConfigurationParser.getInstance().extractAccount(o).getConfiguration().getApplications());
		o.getJSONObject("apps").getJSONObject("Events").put("enabled", true);
		assertTrue(!before.equals(CloudConnectorConfigurationParser.getInstance().extractAccount(o).getConfiguration().getApplications()));
	}
}
