/*
 * Tests XMLUtil on Atom feeds of ManagedSystem entries: the typed Feed and the raw entry strings
 * must agree in count and order, unreadable input must give null or an empty list, and a parsed
 * system's MTMS must match the one MetricsRestHelper reads from PCM JSON.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import metrics.MetricsRestHelper;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import rest.model.Feed;

class XMLUtilTest {

	/**
	 * Builds one Atom entry whose self link ends in the uuid; its content declares the
	 * ManagedSystem namespace both as default and under a prefix.
	 */
	private static String entry(String uuid, String name, String type, String model, String serial) {
		return "<entry><id>" + uuid + "</id><link rel=\"SELF\" href=\"https://localhost:13443/rest/api/uom/ManagedSystem/" + uuid + "\"/>"
				+ "<content type=\"application/vnd.ibm.powervm.uom+xml; type=ManagedSystem\">"
				+ "<ManagedSystem:ManagedSystem xmlns:ManagedSystem=\"http://www.ibm.com/xmlns/systems/power/firmware/uom/mc/2012_10/\""
				+ " xmlns=\"http://www.ibm.com/xmlns/systems/power/firmware/uom/mc/2012_10/\" schemaVersion=\"V1_0\">"
				+ "<Metadata><Atom><AtomID>" + uuid + "</AtomID></Atom></Metadata>"
				+ "<MachineTypeModelAndSerialNumber><MachineType>" + type + "</MachineType><Model>" + model + "</Model>"
				+ "<SerialNumber>" + serial + "</SerialNumber></MachineTypeModelAndSerialNumber>"
				+ "<SystemName>" + name + "</SystemName></ManagedSystem:ManagedSystem></content></entry>";
	}

	@Test
	void feedEntriesAndRawEntriesComeInTheSameOrder() {
		String xml = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><id>x</id>"
				+ entry("a1", "sys1", "8286", "42A", "1111111") + entry("a2", "sys2", "9009", "22A", "2222222") + "</feed>";
		Feed feed = XMLUtil.extractFeed(xml);
		List<String> raw = XMLUtil.parseXMLFeed(xml);
		assertEquals(2, feed.getEntry().size());
		assertEquals(2, raw.size());
		for (int i = 0; i < 2; i++) {
			String name = feed.getEntry().get(i).getContent().getManagedSystem().getSystemName();
			// The system name between tags ties each raw string to the typed entry at the same
			// index, and the href shows that index i holds uuid a(i+1).
			assertTrue(raw.get(i).contains(">" + name + "<"), raw.get(i));
			assertEquals("https://localhost:13443/rest/api/uom/ManagedSystem/a" + (i + 1), feed.getEntry().get(i).getLink().get(0).getHref());
		}
		// the raw entry stands alone and loses its namespaces for the JSON
		String bare = XMLUtil.removeXmlStringNamespaceAndPreamble(raw.get(1));
		// The prefixed ManagedSystem:ManagedSystem element must come out as plain ManagedSystem
		// with only schemaVersion left.
		assertTrue(bare.startsWith("<entry>") && bare.contains("<ManagedSystem schemaVersion=\"V1_0\">"), bare);
	}

	@Test
	void unreadableFeedGivesNull() {
		// A non-XML response must give null from extractFeed but an empty list, not null, from
		// parseXMLFeed.
		assertNull(XMLUtil.extractFeed("<html>Service Unavailable"));
		assertTrue(XMLUtil.parseXMLFeed("not xml").isEmpty());
	}

	@Test
	void managedSystemMtmsHasTheFormOfThePcmMtms() {
		String xml = "<feed xmlns=\"http://www.w3.org/2005/Atom\">" + entry("a1", "sys1", "8286", "42A", "1111111") + "</feed>";
		String fromFeed = XMLUtil.extractFeed(xml).getEntry().get(0).getContent().getManagedSystem().getMTMS().toString();
		JSONObject pcm = new JSONObject("{\"systemUtil\":{\"utilInfo\":{\"mtms\":\"8286-42A*1111111\"}}}");
		// Type 8286, model 42A and serial 1111111 must give the form type-model*serial, here
		// 8286-42A*1111111, from either source.
		assertEquals("8286-42A*1111111", fromFeed);
		assertEquals(fromFeed, new MetricsRestHelper("localhost", "s", null).getMTMS(pcm).getMTMS().toString());
	}
}
