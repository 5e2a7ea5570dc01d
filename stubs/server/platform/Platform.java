// Part of the local platform server, the stand-in for the platform's web services and file server.
package platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The platform's web services: readers, their libraries, favourites, reviews, search, editions and
 * the analytics events received. Requests are the app's request XML, dispatched on opcode; replies
 * are a response element whose first attribute is result="success" or result="failure".
 *
 * State is kept per reader e-mail (lower case), so documents shared to an address wait there until
 * it signs up. A new reader gets every catalogue document marked shared="true".
 */
public final class Platform {

	private static final Pattern ATTRIBUTE = Pattern.compile("\\s*([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|apos|amp);");

	private final Catalogue catalogue;
	private final String baseUrl;

	private final Map<String, Map<String, String>> readers = new LinkedHashMap<>();
	/** Per e-mail: the documents in the library, each with its sharerid, sharername and sharedon. */
	private final Map<String, Map<String, Map<String, String>>> libraries = new HashMap<>();
	private final Map<String, Set<String>> favourites = new HashMap<>();
	private final List<Map<String, String>> reviews = new ArrayList<>();
	private final List<Map<String, String>> events = new ArrayList<>();
	private final Map<String, String> deviceTokens = new HashMap<>();
	/** The e-mails that password reminders were sent to. */
	private final List<String> reminders = new ArrayList<>();
	private int lastReaderId;
	private int lastReviewId;

	Platform(Catalogue catalogue, String baseUrl) {
		this.catalogue = catalogue;
		this.baseUrl = baseUrl;
		reset();
	}

	synchronized void reset() {
		readers.clear();
		libraries.clear();
		favourites.clear();
		reviews.clear();
		events.clear();
		deviceTokens.clear();
		reminders.clear();
		lastReaderId = 1000;
		lastReviewId = 0;
	}

	/** The analytics POST: stores every event element of an events body. */
	synchronized String analytics(String body) {
		if (!body.contains("<events"))
			return failure("Not an events request");
		events.addAll(elements(body, "event"));
		return reply(true, "");
	}

	/** A web-service POST, answered by opcode. */
	synchronized String handle(String body) throws IOException {
		List<Map<String, String>> operation = elements(body, "operation");
		List<Map<String, String>> params = elements(body, "params");
		if (operation.isEmpty() || params.isEmpty())
			return failure("No operation");
		Map<String, String> p = params.get(0);
		Map<String, String> reader = p.containsKey("readerid") ? readerById(p.get("readerid")) : readers.get(key(p.get("email")));
		String opcode = String.valueOf(operation.get(0).get("opcode"));
		switch (opcode) {
		case "READER_EXISTS":
			return reply(reader != null, "");
		case "FORGOT_READER_PASSWORD":
			// The platform mails the password reminder: here it is kept in the outbox.
			if (reader != null)
				reminders.add(reader.get("email"));
			return reply(reader != null, "");
		case "AUTHENTICATE_READER":
			if (reader == null || !reader.get("password").equals(value(p, "password")))
				return failure("Invalid username or password");
			return reply(true, readerXml(reader));
		case "SIGN_UP":
			return signUp(p);
		case "UPDATE_READER_INFO":
			if (reader == null)
				return failure("Unknown reader");
			reader.put("firstname", value(p, "firstname"));
			reader.put("lastname", value(p, "lastname"));
			return reply(true, "");
		case "CHANGE_READER_PASSWORD":
			if (reader == null || !reader.get("password").equals(value(p, "oldpassword")))
				return failure("Invalid username or password");
			reader.put("password", value(p, "newpassword"));
			return reply(true, "");
		case "SET_NOTIFICATION_STATUS":
			deviceTokens.put(value(p, "deviceuid"), value(p, "token"));
			return reply(true, "");
		case "ADD_READER_FAVORITE":
		case "DELETE_READER_FAVORITE":
			if (reader == null || !catalogue.documents.containsKey(p.get("contentid")))
				return failure("Unknown reader or document");
			Set<String> likes = favourites.computeIfAbsent(reader.get("email"), e -> new LinkedHashSet<>());
			if (opcode.startsWith("ADD"))
				likes.add(p.get("contentid"));
			else
				likes.remove(p.get("contentid"));
			return reply(true, "");
		case "DELETE_READER_DOCUMENT":
			if (reader == null)
				return failure("Unknown reader");
			// The app knows an earlier edition by its current one.
			boolean removed = grants(reader.get("email")).keySet().removeIf(id -> id.equals(p.get("docid"))
					|| catalogue.currentEdition(catalogue.documents.get(id)).get("id").equals(p.get("docid")));
			// With its last document the client leaves the reader's folders too.
			boolean clientGone = removed && shownLibrary(reader.get("email"), value(p, "clientid"), false, null).isEmpty();
			return reply(true, clientGone ? "<client id=\"" + esc(p.get("clientid")) + "\" deleted=\"true\"/>" : "");
		case "DELETE_READER_TENANT":
			if (reader == null)
				return failure("Unknown reader");
			grants(reader.get("email")).keySet().removeIf(id -> catalogue.documents.get(id).get("clientid").equals(p.get("clientid")));
			return reply(true, "");
		case "MULTIPLE_SHARE_DOCUMENT":
			if (reader == null)
				return failure("Unknown reader");
			for (Map<String, String> recipient : elements(body, "email"))
				for (Map<String, String> content : elements(body, "content"))
					if (catalogue.documents.containsKey(content.get("id")))
						grants(key(recipient.get("value"))).putIfAbsent(content.get("id"), grant(reader.get("readerid"), name(reader), now()));
			return reply(true, "");
		case "SET_CONTENT_REVIEW":
			return review(reader, p);
		case "GET_DOCUMENT_REVIEWS":
			return reviewsXml(p.get("docid"));
		case "GET_EDITIONS":
			return editions(catalogue.documents.get(p.get("contentid")));
		case "READER_QUERY":
			return search(reader, p);
		case "GET_SCANNED_DOCUMENT":
			return openDocument(p, barcodeDocument(value(p, "barcodevalue")), "1".equals(p.get("share")), false);
		case "GET_DOCUMENT_FOR_URL":
			return openDocument(p, linkedDocument(p.get("url")), true, false);
		case "GET_LINKED_DOCUMENT":
			return openDocument(p, linkedDocument(p.get("linkvalue")), "1".equals(p.get("share")), true);
		case "GET_ALL_READER_DOCUMENTS":
		case "GET_READER_DOCUMENTS_EX":
			if (reader == null)
				return failure("Unknown reader");
			return reply(true, "<documents>" + libraryXml(reader.get("email"), p.get("clientid"), "true".equals(p.get("currentedonly")), null) + "</documents>");
		case "GET_DOCUMENTS_FOR_BRANDED_CLIENT":
		case "GET_DOCUMENTS_FOR_CATALOG_CLIENT":
			StringBuilder documents = new StringBuilder();
			for (Map<String, String> doc : catalogue.documents.values())
				if (doc.get("clientid").equals(p.get("clientid")) && catalogue.currentEdition(doc) == doc)
					documents.append(documentXml(doc, null, null));
			return reply(true, "<documents>" + documents + "</documents>");
		default:
			return failure("Unknown operation");
		}
	}

	private String signUp(Map<String, String> p) {
		String email = key(p.get("email"));
		if (email.isEmpty())
			return failure("Please give an e-mail address");
		if (readers.containsKey(email))
			return failure("This e-mail address is already registered");
		Map<String, String> reader = new LinkedHashMap<>();
		reader.put("readerid", String.valueOf(++lastReaderId));
		reader.put("firstname", value(p, "firstname"));
		reader.put("lastname", value(p, "lastname"));
		reader.put("email", email);
		reader.put("phoneno", "");
		reader.put("password", value(p, "password"));
		readers.put(email, reader);
		for (Map<String, String> doc : catalogue.documents.values())
			if ("true".equals(doc.get("shared")))
				grants(email).putIfAbsent(doc.get("id"), ownerGrant(doc));
		return reply(true, readerXml(reader));
	}

	private String review(Map<String, String> reader, Map<String, String> p) {
		if (reader == null || !catalogue.documents.containsKey(p.get("contentid")) || !value(p, "rating").matches("[1-5]"))
			return failure("Unknown reader or document, or a rating outside 1-5");
		Map<String, String> review = new LinkedHashMap<>();
		review.put("docid", p.get("contentid"));
		review.put("rating", p.get("rating"));
		review.put("review", value(p, "review"));
		review.put("title", value(p, "title"));
		review.put("reviewerid", reader.get("readerid"));
		review.put("reviewername", name(reader));
		// Offline reviews are sent again from drafts: the same review from the same reader is kept once.
		for (Map<String, String> r : reviews)
			if (r.entrySet().containsAll(review.entrySet()))
				return reply(true, "");
		review.put("id", String.valueOf(++lastReviewId));
		review.put("date", now());
		reviews.add(review);
		return reply(true, "");
	}

	private String reviewsXml(String docId) {
		StringBuilder xml = new StringBuilder();
		int count = 0, sum = 0;
		for (Map<String, String> r : reviews)
			if (r.get("docid").equals(docId)) {
				xml.append(element("review", r, "id", "date", "rating", "review", "title", "reviewerid", "reviewername"));
				count++;
				sum += Integer.parseInt(r.get("rating"));
			}
		String average = count == 0 ? "0" : String.format(Locale.US, "%.1f", (float) sum / count);
		return reply(true, "<reviews averagerating=\"" + average + "\" ratingcount=\"" + count + "\">" + xml + "</reviews>");
	}

	private String editions(Map<String, String> doc) {
		if (doc == null)
			return failure("Unknown document");
		StringBuilder xml = new StringBuilder();
		for (Map<String, String> edition : catalogue.editions(doc))
			xml.append(documentXml(edition, null, null, "publishon", edition.getOrDefault("publishon", edition.get("sharedon")),
					"currented", catalogue.currentEdition(edition) == edition ? "1" : "0"));
		return reply(true, "<documents>" + xml + "</documents>");
	}

	private String search(Map<String, String> reader, Map<String, String> p) throws IOException {
		String text = value(p, "text").trim();
		List<Map<String, String>> scope = new ArrayList<>();
		if (!value(p, "docid").isEmpty()) {
			if (catalogue.documents.containsKey(p.get("docid")))
				scope.add(catalogue.documents.get(p.get("docid")));
		} else if (reader != null) {
			String clientid = "0".equals(p.get("clientid")) ? "" : value(p, "clientid");
			for (String id : shownLibrary(reader.get("email"), clientid, true, null).keySet())
				scope.add(catalogue.documents.get(id));
		}
		StringBuilder xml = new StringBuilder();
		for (Map<String, String> doc : scope) {
			Map<Integer, List<float[]>> pages = catalogue.textFile(doc) == null || text.isEmpty() ? new HashMap<>()
					: TextSearch.find(catalogue.textFile(doc), doc.get("contenttype"), text);
			if (pages.isEmpty() && !TextSearch.contains(doc.get("name") + " " + doc.get("desc"), text))
				continue;
			xml.append("<Document docid=\"").append(esc(doc.get("id"))).append('"');
			for (String[] a : new String[][] {{"name", "name"}, {"desc", "desc"}, {"metadata", "metadata"}, {"clientid", "clientid"},
					{"contenttype", "contenttype"}, {"width", "contentwidth"}, {"height", "contentheight"}, {"pagecount", "pagecount"}})
				xml.append(' ').append(a[0]).append("=\"").append(esc(doc.get(a[1]))).append('"');
			xml.append(" weburl=\"").append(esc(webUrl(doc))).append("\">");
			for (Map.Entry<Integer, List<float[]>> page : pages.entrySet()) {
				xml.append("<Page no=\"").append(page.getKey()).append("\">");
				// MuPDFActivityEx doubles x, y, w and h, so each rectangle goes at half its size in points.
				if ("true".equals(p.get("getrect")))
					for (float[] r : page.getValue())
						xml.append(String.format(Locale.US, "<Rect x=\"%.2f\" y=\"%.2f\" w=\"%.2f\" h=\"%.2f\"/>", r[0] / 2, r[1] / 2, r[2] / 2, r[3] / 2));
				xml.append("</Page>");
			}
			xml.append("</Document>");
		}
		return reply(true, "<SearchResults>" + xml + "</SearchResults>");
	}

	/**
	 * Answers a scan or a link with its document, which joins the reader's library when granted.
	 * A linked document comes last after the rest of the reader's library: the app opens the last
	 * document of the reply, and one of its callers takes the reply as the whole library.
	 */
	private String openDocument(Map<String, String> p, Map<String, String> doc, boolean grant, boolean withLibrary) {
		if (doc == null)
			return failure("No such document");
		String email = key(p.get("reader"));
		if (grant && readers.containsKey(email))
			grants(email).putIfAbsent(doc.get("id"), ownerGrant(doc));
		String others = withLibrary ? libraryXml(email, null, true, doc.get("id")) : "";
		Map<String, String> granted = readers.containsKey(email) ? grants(email).get(doc.get("id")) : null;
		return reply(true, "<documents>" + others + documentXml(doc, granted, email, "ownerid", doc.get("sharerid")) + "</documents>");
	}

	private Map<String, String> barcodeDocument(String barcode) {
		for (Map<String, String> doc : catalogue.documents.values())
			if (barcode.equals(doc.get("barcode")))
				return doc;
		return null;
	}

	/** The document of a base64 qr.php or document.php link: its d= query value. */
	private Map<String, String> linkedDocument(String base64) {
		String url = new String(Base64.getMimeDecoder().decode(String.valueOf(base64)), StandardCharsets.UTF_8);
		String query = url.substring(url.indexOf('?') + 1);
		for (String pair : query.split("&"))
			if (pair.regionMatches(true, 0, "d=", 0, 2))
				return catalogue.documents.get(pair.substring(2));
		return null;
	}

	private Map<String, Map<String, String>> grants(String email) {
		return libraries.computeIfAbsent(email, e -> new LinkedHashMap<>());
	}

	/**
	 * The library as listed to the app, optionally for one client and without one document; with
	 * currentOnly, a publication's edition is listed as its current edition.
	 */
	private Map<String, Map<String, String>> shownLibrary(String email, String clientid, boolean currentOnly, String without) {
		Map<String, Map<String, String>> shown = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, String>> entry : grants(email).entrySet()) {
			Map<String, String> doc = catalogue.documents.get(entry.getKey());
			if (currentOnly)
				doc = catalogue.currentEdition(doc);
			if ((clientid == null || clientid.isEmpty() || clientid.equals(doc.get("clientid"))) && !doc.get("id").equals(without))
				shown.putIfAbsent(doc.get("id"), entry.getValue());
		}
		return shown;
	}

	private String libraryXml(String email, String clientid, boolean currentOnly, String without) {
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> entry : shownLibrary(email, clientid, currentOnly, without).entrySet())
			xml.append(documentXml(catalogue.documents.get(entry.getKey()), entry.getValue(), email));
		return xml.toString();
	}

	/**
	 * A document element: the catalogue's attributes with its client's, the sharer fields of the
	 * reader's grant (else the catalogue's) and, for a reader, the favourite flag; then extra
	 * name/value pairs.
	 */
	private String documentXml(Map<String, String> doc, Map<String, String> grant, String email, String... extra) {
		Map<String, String> client = catalogue.clients.get(doc.get("clientid"));
		Map<String, String> a = new LinkedHashMap<>();
		for (String name : new String[] {"id", "name", "desc", "contenttype", "pagecount", "contentwidth", "contentheight", "originalid", "metadata", "clientid"})
			a.put(name, doc.get(name));
		a.put("clientname", client.get("name"));
		a.put("clientformat", client.get("format"));
		a.put("weburl", webUrl(doc));
		Map<String, String> sharer = grant != null ? grant : ownerGrant(doc);
		a.putAll(sharer);
		a.put("isshared", sharer.get("sharerid").isEmpty() ? "0" : "1");
		if (email != null)
			a.put("favorite", favourites.getOrDefault(email, Set.of()).contains(doc.get("id")) ? "1" : "0");
		for (int i = 0; i < extra.length; i += 2)
			a.put(extra[i], extra[i + 1]);
		return element("document", a, a.keySet().toArray(new String[0]));
	}

	private String webUrl(Map<String, String> doc) {
		String url = doc.getOrDefault("weburl", "");
		return url.startsWith("/") ? baseUrl + url : url;
	}

	private static Map<String, String> ownerGrant(Map<String, String> doc) {
		return grant(doc.get("sharerid"), doc.get("sharername"), doc.get("sharedon"));
	}

	private static Map<String, String> grant(String sharerid, String sharername, String sharedon) {
		Map<String, String> grant = new LinkedHashMap<>();
		grant.put("sharerid", sharerid);
		grant.put("sharername", sharername);
		grant.put("sharedon", sharedon);
		return grant;
	}

	private Map<String, String> readerById(String readerid) {
		for (Map<String, String> reader : readers.values())
			if (reader.get("readerid").equals(readerid))
				return reader;
		return null;
	}

	private static String readerXml(Map<String, String> reader) {
		return element("reader", reader, "readerid", "firstname", "lastname", "email", "phoneno");
	}

	private static String name(Map<String, String> reader) {
		String name = (reader.get("firstname") + " " + reader.get("lastname")).trim();
		return name.isEmpty() ? reader.get("email") : name;
	}

	private static String now() {
		return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US).format(new Date());
	}

	private static String key(String email) {
		return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
	}

	private static String value(Map<String, String> attributes, String name) {
		return attributes.getOrDefault(name, "");
	}

	// ----- state for tests -----

	public synchronized List<Map<String, String>> events() {
		return new ArrayList<>(events);
	}

	/** The reviews of a document, each with id, date, rating, review, title, reviewerid and reviewername. */
	public synchronized List<Map<String, String>> reviews(String docId) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> r : reviews)
			if (r.get("docid").equals(docId))
				found.add(new LinkedHashMap<>(r));
		return found;
	}

	/** The reader with this e-mail (readerid, firstname, lastname, email, phoneno, password), or null. */
	public synchronized Map<String, String> reader(String email) {
		Map<String, String> reader = readers.get(key(email));
		return reader == null ? null : new LinkedHashMap<>(reader);
	}

	/** The ids of the documents in the library of this e-mail, as granted (editions not replaced). */
	public synchronized List<String> library(String email) {
		return new ArrayList<>(grants(key(email)).keySet());
	}

	public synchronized Set<String> favourites(String email) {
		return new LinkedHashSet<>(favourites.getOrDefault(key(email), Set.of()));
	}

	public synchronized List<String> reminders() {
		return new ArrayList<>(reminders);
	}

	public synchronized String deviceToken(String deviceuid) {
		return deviceTokens.get(deviceuid);
	}

	// ----- XML -----

	private static String reply(boolean success, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><response result=\"" + (success ? "success" : "failure") + "\">" + body + "</response>";
	}

	private static String failure(String message) {
		return reply(false, "<error message=\"" + esc(message) + "\"/>");
	}

	private static String element(String name, Map<String, String> attributes, String... names) {
		StringBuilder xml = new StringBuilder("<").append(name);
		for (String n : names)
			xml.append(' ').append(n).append("=\"").append(esc(attributes.get(n))).append('"');
		return xml.append("/>").toString();
	}

	static String esc(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The attributes of every element with this tag, values unescaped. Lenient, as the app's
	 * requests need: attributes may lack the space between them and values may be unescaped.
	 */
	static List<Map<String, String>> elements(String xml, String tag) {
		List<Map<String, String>> found = new ArrayList<>();
		Matcher start = Pattern.compile("<" + Pattern.quote(tag) + "\\b").matcher(xml);
		while (start.find()) {
			Map<String, String> attributes = new LinkedHashMap<>();
			Matcher m = ATTRIBUTE.matcher(xml).region(start.end(), xml.length());
			while (m.lookingAt()) {
				attributes.put(m.group(1), unescape(m.group(2)));
				m.region(m.end(), xml.length());
			}
			found.add(attributes);
		}
		return found;
	}

	static String unescape(String text) {
		Matcher m = ENTITY.matcher(text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String e = m.group(1);
			String c = e.startsWith("#x") ? new String(Character.toChars(Integer.parseInt(e.substring(2), 16)))
					: e.startsWith("#") ? new String(Character.toChars(Integer.parseInt(e.substring(1))))
					: Map.of("lt", "<", "gt", ">", "quot", "\"", "apos", "'", "amp", "&").get(e);
			m.appendReplacement(out, Matcher.quoteReplacement(c));
		}
		return m.appendTail(out).toString();
	}
}
