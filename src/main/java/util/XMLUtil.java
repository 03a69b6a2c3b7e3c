package util;

import configuration.Filter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.simpleframework.xml.core.Persister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import rest.model.Feed;

/**
 * XML helpers for the HMC's Atom feeds: reading a feed, cutting it into its raw entries,
 * rewriting filtered fields and stripping namespaces before the entries become JSON.
 */
public class XMLUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(XMLUtil.class);

	private static final String ENTRY = "entry";

	/**
	 * Either a CDATA section or a comment, which are kept as they are, or the XML declaration,
	 * which is dropped, or a start or end tag, whose prefix and namespace declarations are dropped.
	 */
	private static final Pattern MARKUP = Pattern.compile(
			"<!\\[CDATA\\[.*?]]>|<!--.*?-->|(<\\?xml\\s.*?\\?>)"
			+ "|<(/?)(?:[^\\s/>:!?\"'=<]+:)?([^\\s/>:!?\"'=<]+)((?:[^>\"']++|\"[^\"]*+\"|'[^']*+')*+)>",
			Pattern.DOTALL);

	private static final Pattern NAMESPACE_DECLARATION = Pattern.compile(
			"\\s+xmlns(?::[^\\s=]+)?\\s*=\\s*(?:\"[^\"]*\"|'[^']*')");

	/**
	 * Keeps the parser from printing its errors; they reach the caller as exceptions.
	 */
	private static final ErrorHandler QUIET = new ErrorHandler() {
		@Override
		public void warning(SAXParseException e) {
			LOGGER.debug("XML warning: {}", e.getMessage());
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			throw e;
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			throw e;
		}
	};

	private XMLUtil() {}

	/**
	 * Reads an Atom feed into its model.
	 * @param xml
	 * @return the feed, or null when the XML cannot be read
	 */
	public static Feed extractFeed(String xml) {
		try {
			return new Persister().read(Feed.class, xml, false);
		} catch (Exception e) {
			LOGGER.error("Could not read the feed: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Cuts an Atom feed into its entries. Each entry is returned as a document of its own, in the
	 * feed's order, carrying every namespace declaration in scope where it stood in the feed.
	 * @param xml
	 * @return the raw entries, empty when the XML cannot be read
	 */
	public static List<String> parseXMLFeed(String xml) {
		List<String> entries = new ArrayList<>();
		try {
			Document document = parse(xml);
			Element feed = document.getDocumentElement();
			for (Node n = feed.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && ENTRY.equals(n.getLocalName())) {
					Element entry = (Element) n;
					copyNamespaceDeclarations(entry);
					entries.add(serialize(entry));
				}
			}
		} catch (IOException | SAXException | ParserConfigurationException | TransformerException e) {
			LOGGER.error("Could not read the feed's entries: {}", e.getMessage());
		}
		return entries;
	}

	/**
	 * Declares on the element every namespace that its ancestors declare and it does not, the
	 * nearest declaration of a prefix winning.
	 */
	private static void copyNamespaceDeclarations(Element element) {
		for (Node n = element.getParentNode(); n instanceof Element; n = n.getParentNode()) {
			NamedNodeMap attributes = n.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attr = (Attr) attributes.item(i);
				if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
						&& !element.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getLocalName())) {
					element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getName(), attr.getValue());
				}
			}
		}
	}

	/**
	 * Drops the XML declaration, the namespace declarations and the prefixes of element names,
	 * so that the elements come out with their bare names. Text, CDATA sections and comments
	 * stay as they are.
	 * @param xml
	 * @return the XML without namespaces
	 */
	public static String removeXmlStringNamespaceAndPreamble(String xml) {
		Matcher m = MARKUP.matcher(xml);
		StringBuilder sb = new StringBuilder(xml.length());
		while (m.find()) {
			String replacement;
			if (m.group(1) != null) {
				replacement = "";
			} else if (m.group(3) != null) {
				String attributes = NAMESPACE_DECLARATION.matcher(m.group(4)).replaceAll("");
				replacement = "<" + m.group(2) + m.group(3) + attributes + ">";
			} else {
				replacement = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString().trim();
	}

	/**
	 * Rewrites the fields that the filters of this endpoint name. A filter belongs to the
	 * endpoint whose name is its anchor; the rest of its dotted path names the field: the first
	 * token an element anywhere in the entry, each further token a child element of the one
	 * before (names compared without namespace prefixes). The text of each such element is
	 * replaced by Filter.apply of it. Other filters leave the XML alone.
	 * @param xml
	 * @param endpointName
	 * @param filters
	 * @return the filtered XML, or the XML unchanged when no filter applies or it cannot be read
	 */
	public static String applyFilters(String xml, String endpointName, List<Filter> filters) {
		if (xml == null || filters == null || filters.isEmpty()) {
			return xml;
		}
		List<Filter> endpointFilters = new ArrayList<>();
		for (Filter filter : filters) {
			if (filter.getAnchor().equals(endpointName)) {
				endpointFilters.add(filter);
			}
		}
		if (endpointFilters.isEmpty()) {
			return xml;
		}
		try {
			Document document = parse(xml);
			boolean changed = false;
			for (Filter filter : endpointFilters) {
				String[] tokens = filter.getFullPathTokens();
				List<String> path = Arrays.asList(tokens).subList(1, tokens.length);
				if (path.isEmpty()) {
					LOGGER.warn("Filter {} names no field under {}", filter, endpointName);
					continue;
				}
				for (Element element : findElements(document, path)) {
					String text = element.getTextContent();
					String filtered = filter.apply(text);
					if (!filtered.equals(text)) {
						element.setTextContent(filtered);
						changed = true;
					}
				}
			}
			return changed ? serialize(document) : xml;
		} catch (IOException | SAXException | ParserConfigurationException | TransformerException e) {
			LOGGER.error("Could not apply the filters of {}: {}", endpointName, e.getMessage());
			return xml;
		}
	}

	/**
	 * The elements without child elements that the path leads to: its first name matched anywhere
	 * in the document, each further name among the children of the elements found so far.
	 */
	private static List<Element> findElements(Document document, List<String> path) {
		List<Element> found = new ArrayList<>();
		NodeList first = document.getElementsByTagNameNS("*", path.get(0));
		for (int i = 0; i < first.getLength(); i++) {
			found.add((Element) first.item(i));
		}
		for (String name : path.subList(1, path.size())) {
			List<Element> children = new ArrayList<>();
			for (Element parent : found) {
				for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && name.equals(n.getLocalName())) {
						children.add((Element) n);
					}
				}
			}
			found = children;
		}
		found.removeIf(XMLUtil::hasChildElements);
		return found;
	}

	private static boolean hasChildElements(Element element) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses with namespaces.
	 */
	private static Document parse(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(QUIET);
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Writes the node as XML without an XML declaration.
	 */
	private static String serialize(Node node) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

}
