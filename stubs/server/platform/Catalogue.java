// Part of the local platform server, the stand-in for the platform's web services and file server.
package platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The platform's content as read from catalogue.xml in the content folder: its clients and
 * documents, each kept as the map of its attributes, keyed by id. The documents' files lie under
 * files/ laid out as the app requests them.
 */
final class Catalogue {

	final Path root;
	final Map<String, Map<String, String>> clients = new LinkedHashMap<>();
	final Map<String, Map<String, String>> documents = new LinkedHashMap<>();

	Catalogue(Path root) throws Exception {
		this.root = root;
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(root.resolve("catalogue.xml").toFile());
		read(xml, "client", clients);
		read(xml, "document", documents);
	}

	private static void read(Document xml, String tag, Map<String, Map<String, String>> into) {
		NodeList nodes = xml.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			NamedNodeMap attributes = nodes.item(i).getAttributes();
			Map<String, String> item = new LinkedHashMap<>();
			for (int a = 0; a < attributes.getLength(); a++)
				item.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
			into.put(item.get("id"), item);
		}
	}

	/** The documents of doc's publication, oldest first as listed; doc alone when it has none. */
	List<Map<String, String>> editions(Map<String, String> doc) {
		List<Map<String, String>> editions = new ArrayList<>();
		for (Map<String, String> d : documents.values())
			if (d == doc || (doc.containsKey("publication") && doc.get("publication").equals(d.get("publication"))))
				editions.add(d);
		return editions;
	}

	/** The current edition of doc's publication, or doc itself. */
	Map<String, String> currentEdition(Map<String, String> doc) {
		for (Map<String, String> d : editions(doc))
			if ("1".equals(d.get("currented")))
				return d;
		return doc;
	}

	/** The file whose text is searched: the PDF of a DOCUMENT, the book of an EPUB, else null. */
	Path textFile(Map<String, String> doc) {
		String c = doc.get("clientid"), d = doc.get("id");
		switch (doc.get("contenttype")) {
		case "DOCUMENT":
			return root.resolve("files/" + c + "/" + d + "/" + d + ".pdf");
		case "EPUB":
			return root.resolve("files/" + c + "/" + d + "/ipad/" + d + ".epub");
		default:
			return null;
		}
	}
}
