/*
 * Checks CloudConnector.generateChildAnchorPayload against one small VirtualIOServer feed. The
 * endpoint and child anchor come from the example configuration, and a PartitionName filter is
 * added. The expected JSON shows that the result holds the connector id and the parent link first,
 * then each entry with namespaces stripped, filtered, pruned to the configured keys and with
 * numbers as strings. Empty data and the ETAG_MATCH marker are checked as edge cases.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import configuration.ChildAnchor;
import configuration.CloudConnectorConfigurationParser;
import configuration.Endpoint;
import configuration.Filter;
import configuration.FilterImpl;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CloudConnectorTest {

	/**
	 * The same HREF is expected back as the managedsystemLink value, so the payload carries the
	 * parent link that was passed in.
	 */
	private static final String HREF = "https://localhost:13443/rest/api/uom/ManagedSystem/a1/VirtualIOServer";

	/**
	 * Holds one entry whose VirtualIOServer element is prefixed and also declares a default
	 * namespace; the expected key is the bare "VirtualIOServer", so both the prefix and the
	 * declarations must be dropped.
	 */
	static final String VIOS_FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:ns2=\"http://a9.com/-/spec/opensearch/1.1/\">"
			+ "<id>f</id><entry><id>b1</id><title>VirtualIOServer</title><link rel=\"SELF\" href=\"" + HREF + "/b1\"/>"
			+ "<content type=\"application/vnd.ibm.powervm.uom+xml; type=VirtualIOServer\">"
			+ "<VirtualIOServer:VirtualIOServer xmlns:VirtualIOServer=\"http://www.ibm.com/xmlns/systems/power/firmware/uom/mc/2012_10/\""
			+ " xmlns=\"http://www.ibm.com/xmlns/systems/power/firmware/uom/mc/2012_10/\" schemaVersion=\"V1_0\">"
			+ "<PartitionID kb=\"COD\">1</PartitionID><PartitionName kb=\"CUD\">vios1</PartitionName>"
			+ "<PartitionState>running</PartitionState><PartitionUUID>b1</PartitionUUID>"
			+ "</VirtualIOServer:VirtualIOServer></content></entry></feed>";

	private static Endpoint managedSystemEndpoint() throws Exception {
		// The path is relative, so the test has to run from the project root, where examples/
		// lies.
		JSONObject example = new JSONObject(new String(Files.readAllBytes(Paths.get("examples/cloud-connector.config")), "UTF-8"));
		// get() throws when no application is named Inventory, which fails the test instead of
		// passing a null endpoint on.
		return CloudConnectorConfigurationParser.getInstance().extractApplications(example).stream()
				.filter(a -> a.getName().equals("Inventory")).findFirst().get().getEndpoints().get(0);
	}

	private static String payload(String data) throws Exception {
		Endpoint ep = managedSystemEndpoint();
		ChildAnchor ca = ep.getChildAnchors().get(0);
		// The anchor must equal the endpoint name for applyFilters to keep the filter; the rest of
		// the path, PartitionName, matches the element anywhere in the entry, so "vios1" becomes
		// "VIO-1".
		List<Filter> filters = List.of(new FilterImpl("ManagedSystem.PartitionName", "^vios", "VIO-"));
		return CloudConnector.getInstance().generateChildAnchorPayload("7042-CR9*HMC0001", ep, ca, new SimpleEntry<>(HREF, data), filters);
	}

	@Test
	void childAnchorEntriesBecomeFilteredPrunedJsonWithStringNumbers() throws Exception {
		// PartitionID and PartitionName carry a kb attribute, so org.json puts their text under
		// "content"; kb itself is pruned, and PartitionID's number 1 becomes the string "1".
		// PartitionState has no attribute and stays a plain value.
		JSONObject expected = new JSONObject("{\"VirtualIOServer\":[{\"connectorUuid\":\"7042-CR9*HMC0001\"},"
				+ "{\"managedsystemLink\":\"" + HREF + "\"},"
				+ "{\"entry\":{\"content\":{\"VirtualIOServer\":{\"PartitionID\":{\"content\":\"1\"},"
				+ "\"PartitionName\":{\"content\":\"VIO-1\"},\"PartitionState\":\"running\"}}}}]}");
		assertEquals(expected.toString(), new JSONObject(payload(VIOS_FEED)).toString());
	}

	@Test
	void emptyChildAnchorDataKeepsOnlyTheLinkAndUnchangedDataNothing() throws Exception {
		// Empty data still yields the connector id and the parent link, with no entry after them.
		assertEquals("{\"VirtualIOServer\":[{\"connectorUuid\":\"7042-CR9*HMC0001\"},{\"managedsystemLink\":\"" + HREF + "\"}]}", payload(""));
		// The ETAG_MATCH marker yields an empty string, so nothing at all is written.
		assertEquals("", payload("ETAG_MATCH"));
	}
}
