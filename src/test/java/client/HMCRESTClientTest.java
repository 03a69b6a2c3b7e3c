/*
 * Tests HMCRESTClient against the local HMC service, using the Inventory endpoints from the
 * example configuration. Before each test, the blacklist is set to a single system, the ETag cache
 * is cleared and a logon is made, so each test starts uncached with a valid session. The tests
 * cover blacklist filtering, child anchor data, ETag matches, and how the client recovers from a
 * session the console refuses, or gives up.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Application;
import app.StandIns;

import configuration.ChildAnchor;
import configuration.CloudApplication;
import configuration.CloudConnectorConfigurationParser;
import configuration.Endpoint;
import configuration.ManagedSystemBlacklist;

import exceptions.RestClientException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import model.HMC;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rest.model.Feed;

import security.TokenManager;
import security.XApiSessionToken;

class HMCRESTClientTest {

	private HMC hmc;
	private HMCRESTClient client;
	private List<Endpoint> endpoints;

	@BeforeEach
	void logIn() throws Exception {
		StandIns.assumeHmc();
		// Index 0 of the Inventory endpoints is used below as the systems endpoint, which has the
		// VIOS child anchor, and index 1 as the partitions endpoint.
		JSONObject example = new JSONObject(new String(Files.readAllBytes(Paths.get("examples/cloud-connector.config")), "UTF-8"));
		for (CloudApplication app : CloudConnectorConfigurationParser.getInstance().extractApplications(example)) {
			if (app.getName().equals("Inventory")) {
				endpoints = app.getEndpoints();
			}
		}
		ManagedSystemBlacklist blacklist = new ManagedSystemBlacklist();
		blacklist.add("9009-22A*2222222");
		Application.blackListManager.setBlackList(blacklist);
		hmc = new HMC();
		client = new HMCRESTClient(hmc);
		// Cleared so that the first getData in a test is never an ETag match left over from an
		// earlier test.
		client.clearETagCache();
		assertTrue(client.login());
	}

	@Test
	void blacklistedSystemAndItsPartitionsAreDroppedAndChildAnchorsFetched() throws Exception {
		DataReceiver systems = client.getData(endpoints.get(0));
		assertEquals(2, systems.getRootData().size());
		// The blacklisted system 2222222 must be absent from the two systems returned.
		assertFalse(String.join("", systems.getRootData()).contains("2222222"));
		ChildAnchor vios = endpoints.get(0).getChildAnchors().get(0);
		Map<String, String> data = vios.getData();
		assertEquals(2, data.size());
		assertTrue(data.values().stream().anyMatch(v -> v.contains("vios1")));
		// Each returned system gets one entry; a system without VIOS maps to an empty string.
		assertTrue(data.values().contains(""), "a system without VIOS gives empty data");
		// flush is called after each use of the anchor so its data does not carry over into the
		// next fetch.
		vios.flush();

		DataReceiver lpars = client.getData(endpoints.get(1));
		String all = String.join("", lpars.getRootData());
		assertTrue(all.contains("lpar1") && all.contains("lpar4"));
		// lpar3 is expected to belong to the blacklisted system, so it must be dropped while the
		// partitions of other systems remain.
		assertFalse(all.contains("lpar3"));
	}

	@Test
	void unchangedDataIsAnETagMatch() throws Exception {
		assertFalse(client.getData(endpoints.get(0)).isEtagMatch());
		ChildAnchor vios = endpoints.get(0).getChildAnchors().get(0);
		vios.flush();
		DataReceiver again = client.getData(endpoints.get(0));
		// A second unchanged fetch is a match and carries no root data. After the cache is
		// cleared, the next fetch is full again, and the anchor never holds ETAG_MATCH as a value.
		assertTrue(again.isEtagMatch());
		assertTrue(again.getRootData().isEmpty());
		client.clearETagCache();
		assertFalse(client.getData(endpoints.get(0)).isEtagMatch());
		assertTrue(vios.getData().values().stream().noneMatch("ETAG_MATCH"::equals));
		vios.flush();
	}

	@Test
	void rejectedSessionLeadsToANewLogon() throws Exception {
		// Both the saved token and the client's own token are set to a value the console refuses,
		// so the fetch must log on again. The two systems returned and a new saved secret show
		// that it did.
		TokenManager.getInstance().saveSecret(hmc, new XApiSessionToken("stale"));
		client.setXApiSessionToken(new XApiSessionToken("stale"));
		assertEquals(2, client.getData(endpoints.get(0)).getRootData().size());
		assertFalse(TokenManager.getInstance().getSecret(hmc).equals("stale"));
		endpoints.get(0).getChildAnchors().get(0).flush();
	}

	@Test
	void aSessionRefusedAfterEachLogonEndsAfterTheRetries() {
		// login is overridden to report success without getting a new session, so each request
		// keeps being refused; the client must end with RestClientException within 60 seconds
		// rather than retrying without end.
		HMCRESTClient refused = new HMCRESTClient(hmc) {
			@Override
			public boolean login() {
				return true; // says so, but the session stays one that the console refuses
			}
		};
		refused.setXApiSessionToken(new XApiSessionToken("stale"));
		assertThrows(RestClientException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(60),
				() -> refused.get("https://localhost:13443/rest/api/uom/ManagementConsole", Feed.class)));
	}
}
