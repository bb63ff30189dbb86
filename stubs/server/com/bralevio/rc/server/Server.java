// A replacement of the app's own directory server, for local runs and tests: speaks protocol.md
// (scrambled XML over POST /Server.ashx, station images on GET /StationImage.ashx, feed images on
// GET /FeedImage.ashx) from the data files in stubs/data/, and the stations' streams from stubs/data/audio: /audio/<file>
// the plain file (MediaPlayer path, prerolls), /live/<file> an endless ICY/HTTP stream of it, /wmsp/<file> an endless
// MS-WMSP stream of an ASF file.
package com.bralevio.rc.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {

	/** A received request: its type and Params element as XML text ("" if none), or "GET" and the path with query and the client's port. */
	public record Request(String type, String params, int port) {
		Request(String type, String params) {
			this(type, params, 0);
		}
	}

	private static class Client {
		String guid;
		String email;
		String pushToken;
	}

	// The station fields sent by GetStations and in station items, in this order.
	private static final String[] FIELDS = { "Name", "Frequency", "DisplayName", "Description", "PrimaryLocation", "Streamable", "ShowItems" };
	private static final String SEARCH_PREFIX = "$FreeTextSearch$Text=";
	private static final List<String> STREAMS = List.of("audio", "live", "wmsp");
	// Bytes per second at which a live stream goes on after its first pass (the audio files are 64 kb/s).
	private static final int LIVE_RATE = 8000;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

	private final File _dir;
	private final HttpServer _http;
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	private final List<Request> _requests = Collections.synchronizedList(new ArrayList<>());
	private final Map<Integer, Client> _clients = new ConcurrentHashMap<>();
	private final AtomicInteger _lastClientID = new AtomicInteger();
	private final Element _catalogue;
	private final Map<String, Element> _stations = new LinkedHashMap<>();
	private final Map<String, Element> _feeds = new LinkedHashMap<>();
	private final Map<String, String> _featureOverrides = new ConcurrentHashMap<>();
	private final Element _banners;
	// The banner index that each cookie given out names.
	private final Map<String, Integer> _bannerCookies = new ConcurrentHashMap<>();
	private final String _status;
	private final String _register;
	private final Element _songs;
	private volatile String _statusOverride;
	private volatile Long _clock;
	private volatile boolean _chunked;

	/** Starts the server on 127.0.0.1:port (0 picks a free port) with the data of stubs/data. */
	public static Server start(int port) throws IOException {
		return start(port, new File("stubs/data"));
	}

	public static Server start(int port, File dataDir) throws IOException {
		Server server = new Server(port, dataDir);
		server._http.start();
		return server;
	}

	private Server(int port, File dataDir) throws IOException {
		_dir = dataDir;
		_catalogue = load("stations.xml");
		for (Element category : children(_catalogue, "Category")) {
			for (Element station : children(category, "Station")) {
				_stations.put(station.getAttribute("id"), station);
			}
		}
		for (Element feed : children(load("feeds.xml"), "Feed")) _feeds.put(feed.getAttribute("id"), feed);
		_banners = load("banners.xml");
		_status = inner(load("status.xml"));
		_register = inner(load("register.xml"));
		_songs = load("songs.xml");
		_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_http.setExecutor(_executor);
		_http.createContext("/", this::handle);
	}

	public void stop() {
		_http.stop(0);
		_executor.shutdownNow();
	}

	public int port() { return _http.getAddress().getPort(); }

	/** Every request received so far, in order. */
	public List<Request> requests() {
		synchronized (_requests) {
			return new ArrayList<>(_requests);
		}
	}

	/** The e-mail kept for a registered client, or null for an unknown client. */
	public String email(int clientID) {
		Client client = _clients.get(clientID);
		return client == null ? null : client.email;
	}

	/** The push token that the client registered, or null. */
	public String pushToken(int clientID) {
		Client client = _clients.get(clientID);
		return client == null ? null : client.pushToken;
	}

	/** Overrides the text of a child of a Feature of features.xml in the next GetClientFeatures answers (e.g. "Push", "Status", "1"). */
	public void setFeature(String feature, String child, String value) {
		_featureOverrides.put(feature + "/" + child, value);
	}

	/** Drops the overrides of setFeature: the answers go back to the data. */
	public void resetFeatures() {
		_featureOverrides.clear();
	}

	/** Overrides status.xml for the next GetStatus answers (no Commands); a null status goes back to the data. */
	public void setStatus(String status, String message) {
		_statusOverride = status == null ? null : el("Status", status) + el("Message", message);
	}

	/** Stops the clock that the song lists follow at the given time (ms since the epoch); null lets it follow the real clock again. */
	public void setClock(Long millis) {
		_clock = millis;
	}

	/** Sends the next Server.ashx answers chunked, with no Content-Length (as a compressing proxy would); false goes back to a length. */
	public void setChunked(boolean chunked) {
		_chunked = chunked;
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		int code = 200;
		byte[] out;
		try {
			if (uri.getPath().equals("/Server.ashx")) {
				out = serve(ex.getRequestBody().readAllBytes());
			} else {
				_requests.add(new Request("GET", uri.toString(), ex.getRemoteAddress().getPort()));
				String[] path = uri.getPath().split("/", 3);
				if (path.length == 3 && STREAMS.contains(path[1])) {
					File audio = new File(_dir, "audio/" + path[2]);
					if (audio.isFile()) {
						stream(ex, path[1], Files.readAllBytes(audio.toPath()));
						return;
					}
					out = null;
				} else {
					out = switch (uri.getPath()) {
						case "/StationImage.ashx" -> stationImage(query(uri, "StationID"));
						case "/FeedImage.ashx" -> feedImage(query(uri, "Name"));
						default -> "OK".getBytes(UTF_8);
					};
				}
				if (out == null) {
					code = 404;
					out = "Not found".getBytes(UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = e.toString().getBytes(UTF_8);
		}
		// Images go out as image/png, as from a real image server: URLConnection.getContent needs the type.
		if (out.length > 4 && new String(out, 1, 3, UTF_8).equals("PNG")) ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(code, _chunked && uri.getPath().equals("/Server.ashx") ? 0 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	// Unscrambles a request body, answers it and returns the scrambled response body.
	private byte[] serve(byte[] body) throws Exception {
		scramble(body);
		Element root = parse(body);
		String type = root.getAttribute("type");
		Element params = child(root, "Params");
		_requests.add(new Request(type, params == null ? "" : xml(params)));
		ByteArrayOutputStream attachment = new ByteArrayOutputStream();
		String answer = answer(type, root, params, attachment);
		String response = answer == null ? "<Response type=\"Error\"/>" : "<Response type=\"" + esc(type) + "\">" + answer + "</Response>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(response.getBytes(UTF_8));
		if (attachment.size() > 0) {
			out.write(0);
			attachment.writeTo(out);
		}
		byte[] bytes = out.toByteArray();
		scramble(bytes);
		return bytes;
	}

	// The children of the Response element for one request, or null for an Error response.
	private String answer(String type, Element root, Element params, ByteArrayOutputStream attachment) throws IOException {
		switch (type) {
			case "RegisterClient": return registerClient(root, params);
			case "GetClientFeatures": return features();
			case "GetStatus": return _statusOverride != null ? _statusOverride : _status;
			case "GetLocalization": return getLocalization(params, attachment);
			case "GetStations": return getStations(params);
			case "GetGenericList": return getGenericList(text(params, "ListID"));
			case "GetStreams": return getStreams(text(params, "StationID"));
			case "GetLastStationItems": return getLastStationItems(params);
			case "GetItemImages": return getItemImages(params, attachment);
			case "AddItemFulfillmentTask": return addItemFulfillmentTask(params);
			case "GetBannerAd": return getBannerAd(text(params, "Cookie"));
			case "PushRegister": return pushRegister(root, text(params, "Token"));
			case "ReportClientEvent", "ReportLocation", "ReportCellInfo": return "";
			default: return null;
		}
	}

	// A new client gets the next id and a guid; a known client (id and guid) keeps its id and gets the new e-mail.
	private String registerClient(Element root, Element params) {
		int id = root.hasAttribute("clientid") ? Integer.parseInt(root.getAttribute("clientid")) : 0;
		Client client;
		if (id != 0) {
			client = _clients.get(id);
			if (client == null || !client.guid.equals(root.getAttribute("clientguid"))) return null;
		} else {
			client = new Client();
			client.guid = UUID.randomUUID().toString();
			id = _lastClientID.incrementAndGet();
			_clients.put(id, client);
		}
		client.email = text(params, "EmailAddress");
		return el("ClientID", String.valueOf(id)) + el("ClientGUID", client.guid) + _register;
	}

	// features.xml with the overrides of setFeature.
	private String features() throws IOException {
		Element features = load("features.xml");
		for (Element feature : children(features, "Feature")) {
			for (Map.Entry<String, String> override : _featureOverrides.entrySet()) {
				String[] key = override.getKey().split("/");
				if (key[0].equals(feature.getAttribute("name"))) child(feature, key[1]).setTextContent(override.getValue());
			}
		}
		return xml(features);
	}

	// A registered client's token is kept; an unknown client gets an Error.
	private String pushRegister(Element root, String token) {
		Client client = _clients.get(root.hasAttribute("clientid") ? Integer.parseInt(root.getAttribute("clientid")) : 0);
		if (client == null || !client.guid.equals(root.getAttribute("clientguid"))) return null;
		client.pushToken = token;
		return "";
	}

	// The banners of banners.xml in turn: the cookie sent back names the last one shown, and each answer gives a new cookie.
	private String getBannerAd(String cookie) {
		List<Element> banners = children(_banners, "Banner");
		Integer last = _bannerCookies.get(cookie);
		int next = last == null ? 0 : (last + 1) % banners.size();
		String newCookie = UUID.randomUUID().toString();
		_bannerCookies.put(newCookie, next);
		return "<BannerAd>" + inner(banners.get(next)) + el("Cookie", newCookie) + el("Refresh", _banners.getAttribute("refresh")) + "</BannerAd>";
	}

	// The localization file of the requested locale (en-US if there is none) as the attachment.
	private String getLocalization(Element params, ByteArrayOutputStream attachment) throws IOException {
		String locale = text(params, "RequestedLocaleID").toLowerCase().replace('-', '_');
		File file = new File(_dir, "localization_" + locale + ".xml");
		if (!file.isFile()) file = new File(_dir, "localization_en_us.xml");
		byte[] bytes = Files.readAllBytes(file.toPath());
		attachment.write(bytes);
		return el("FileLength", String.valueOf(bytes.length));
	}

	private String getStations(Element params) {
		StringBuilder sb = new StringBuilder("<Stations>");
		for (Element id : children(child(params, "Stations"), "StationID")) {
			Element station = _stations.get(id.getTextContent());
			if (station != null) sb.append("<Station id=\"").append(esc(station.getAttribute("id"))).append("\">").append(fields(station)).append("</Station>");
		}
		return sb.append("</Stations>").toString();
	}

	// $Featured$, $AddStationRoot$ (the categories), a feed id (its items), a category id (its stations) or a free text search.
	private String getGenericList(String listID) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (listID.equals("$AddStationRoot$")) {
			for (Element category : children(_catalogue, "Category")) {
				sb.append("<Item type=\"list\">").append(el("ID", category.getAttribute("id"))).append(el("Text", category.getAttribute("text")))
					.append(el("FindEnabled", category.getAttribute("findEnabled"))).append(el("Filterable", category.getAttribute("filterable")))
					.append(el("Emphasized", category.getAttribute("emphasized"))).append("</Item>");
			}
		} else if (listID.startsWith(SEARCH_PREFIX) && listID.endsWith("$")) {
			String phrase = listID.substring(SEARCH_PREFIX.length(), listID.length() - 1).replace("$$", "$").toLowerCase();
			for (Element station : _stations.values()) {
				String found = text(station, "Name") + "\n" + text(station, "Description") + "\n" + text(station, "PrimaryLocation") + "\n" + text(station, "Frequency");
				if (found.toLowerCase().contains(phrase)) sb.append(stationItem(station));
			}
		} else if (listID.equals("$Featured$")) {
			for (Element station : _stations.values()) {
				if (station.getAttribute("featured").equals("1")) sb.append(stationItem(station));
			}
		} else if (_feeds.containsKey(listID)) {
			for (Element item : children(_feeds.get(listID), "Item")) sb.append(feedItem(item));
		} else {
			Element category = null;
			for (Element c : children(_catalogue, "Category")) {
				if (c.getAttribute("id").equals(listID)) category = c;
			}
			if (category == null) return null;
			for (Element station : children(category, "Station")) sb.append(stationItem(station));
		}
		return "<GenericList><Items>" + sb + "</Items></GenericList>";
	}

	// The station's Continuous, PlayMode and stream URLs on this server, and its Message, InAppPurchase and Ads as the data gives them.
	private String getStreams(String stationID) {
		Element station = _stations.get(stationID);
		if (station == null) return null;
		Element streams = child(station, "Streams");
		boolean continuous = streams.getAttribute("continuous").equals("1");
		StringBuilder sb = new StringBuilder(el("Continuous", continuous ? "1" : "0"));
		if (streams.hasAttribute("playMode")) sb.append(el("PlayMode", streams.getAttribute("playMode")));
		for (String name : new String[] { "Message", "InAppPurchase", "Ads" }) {
			if (child(station, name) != null) sb.append(xml(child(station, name)));
		}
		sb.append("<Streams>");
		int sn = 0;
		for (Element stream : children(streams, "Stream")) {
			String protocol = stream.getAttribute("protocol");
			String path = protocol.equals("WMSP") ? "mms://127.0.0.1:" + port() + "/wmsp/"
					: "http://127.0.0.1:" + port() + (continuous && protocol.equals("HTTP") ? "/live/" : "/audio/");
			sb.append("<URL type=\"").append(esc(stream.getAttribute("type"))).append("\" protocol=\"").append(esc(protocol))
				.append("\" sn=\"").append(++sn).append("\">").append(esc(path + stream.getTextContent())).append("</URL>");
		}
		return sb.append("</Streams>").toString();
	}

	// The station's last items, at most MaxCount and one pass of its list, oldest first and the one on air last, each
	// with its DetectionID (the second it began) and WhenPlayed; RefreshTime is the seconds left of the one on air.
	private String getLastStationItems(Element params) {
		String stationID = text(child(params, "Stations"), "StationID");
		List<Element> items = children(station(stationID), "Item");
		StringBuilder sb = new StringBuilder();
		if (!items.isEmpty()) {
			long now = _clock != null ? _clock : System.currentTimeMillis(), total = 0;
			for (Element item : items) total += length(item);
			long start = now - Math.floorMod(now, total); // when the current pass of the list began
			int on = 0;
			while (start + length(items.get(on)) <= now) start += length(items.get(on++));
			sb.append(el("RefreshTime", String.valueOf((start + length(items.get(on)) - now + 999) / 1000)));
			List<String> played = new ArrayList<>();
			for (int i = Math.min(items.size(), Integer.parseInt(text(params, "MaxCount"))); i > 0; i--) {
				played.add(0, "<Item>" + el("DetectionID", String.valueOf(start / 1000)) + el("WhenPlayed", Instant.ofEpochMilli(start).toString())
						+ inner(items.get(on)) + "</Item>");
				on = Math.floorMod(on - 1, items.size());
				start -= length(items.get(on));
			}
			sb.append("<Items>").append(String.join("", played)).append("</Items>");
		}
		return "<Stations><Station id=\"" + esc(stationID) + "\">" + sb + "</Station></Stations>";
	}

	// The image of a listed item, stubs/data/images/<AuxID>.png, as the attachment; no Item if there is none.
	private String getItemImages(Element params, ByteArrayOutputStream attachment) throws IOException {
		String auxID = text(child(params, "Items"), "AuxID");
		File file = new File(_dir, "images/" + auxID + ".png");
		if (item(null, auxID) == null || !file.isFile()) return "<Items/>";
		byte[] bytes = Files.readAllBytes(file.toPath());
		attachment.write(bytes);
		return "<Items><Item>" + el("ImageLength", String.valueOf(bytes.length)) + el("Stretchable", "0") + "</Item></Items>";
	}

	// Taken (and kept in requests()) for an item of the station's list that offers Get it and is not marked unavailable.
	private String addItemFulfillmentTask(Element params) {
		Element item = item(text(params, "StationID"), text(params, "AuxID"));
		return item != null && child(item, "GetItMenuItemText") != null && !item.getAttribute("available").equals("0") ? "" : null;
	}

	// The song list of a station, or null.
	private Element station(String stationID) {
		for (Element station : children(_songs, "Station")) {
			if (station.getAttribute("id").equals(stationID)) return station;
		}
		return null;
	}

	// The item with that AuxID in the station's list (any station's for a null id), or null.
	private Element item(String stationID, String auxID) {
		for (Element station : children(_songs, "Station")) {
			for (Element item : children(station, "Item")) {
				if ((stationID == null || station.getAttribute("id").equals(stationID)) && text(item, "AuxID").equals(auxID)) return item;
			}
		}
		return null;
	}

	private static long length(Element item) {
		return Integer.parseInt(item.getAttribute("length")) * 1000L;
	}

	// A plain file, or a live stream of it that never ends: ICY/HTTP (the file again and again), or MS-WMSP (the ASF
	// header in one $H chunk, then the data packets, each in a $D chunk, again and again). After a first pass at once,
	// live streams go on at LIVE_RATE. A client that goes away ends it.
	private void stream(HttpExchange ex, String kind, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Connection", "close");
		// Length 0 makes HttpServer send the live and wmsp bodies with chunked transfer encoding,
		// unlike an ICY server, which sends the stream unchunked.
		ex.sendResponseHeaders(200, kind.equals("audio") ? b.length : 0);
		try (OutputStream out = ex.getResponseBody()) {
			if (kind.equals("audio")) {
				out.write(b);
			} else if (kind.equals("live")) {
				for (int pass = 0;; pass++) {
					for (int i = 0; i < b.length; i += 4000) send(out, pass, b, i, Math.min(4000, b.length - i));
				}
			} else {
				ByteBuffer asf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
				int head = (int) asf.getLong(16) + 50, at = 30;
				while (asf.getInt(at) != 0x8cabdca1) at += (int) asf.getLong(at + 16); // the File Properties Object
				int size = asf.getInt(at + 92);
				out.write(wmspChunk('H', 0, 0x0c, b, 0, head));
				for (int pass = 0, n = 0;; pass++) {
					for (int i = head; i + size <= b.length; i += size) send(out, pass, wmspChunk('D', n++, 0, b, i, size), 0, size + 12);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	private static void send(OutputStream out, int pass, byte[] b, int from, int length) throws IOException, InterruptedException {
		out.write(b, from, length);
		out.flush();
		if (pass > 0) Thread.sleep(length * 1000L / LIVE_RATE);
	}

	// An MS-WMSP framing header ($, type, LE16 length), a data packet header (LocationId, Incarnation, AFFlags, PacketSize) and the payload.
	private static byte[] wmspChunk(char type, int location, int flags, byte[] b, int from, int length) {
		ByteBuffer chunk = ByteBuffer.allocate(length + 12).order(ByteOrder.LITTLE_ENDIAN);
		chunk.put((byte) '$').put((byte) type).putShort((short) (length + 8)).putInt(location).put((byte) 0).put((byte) flags).putShort((short) (length + 8));
		return chunk.put(b, from, length).array();
	}

	private static String stationItem(Element station) {
		return "<Item type=\"station\">" + el("ID", station.getAttribute("id")) + fields(station) + "</Item>";
	}

	// A feed item as in the data, with its Time (minutesAgo before now) and its image's URL and size (read from the PNG header).
	private String feedItem(Element item) throws IOException {
		StringBuilder sb = new StringBuilder("<Item type=\"" + esc(item.getAttribute("type")) + "\">").append(inner(item));
		sb.append(el("Time", TIME.format(Instant.now().minusSeconds(60 * Long.parseLong(item.getAttribute("minutesAgo"))))));
		if (item.hasAttribute("image")) {
			ByteBuffer png = ByteBuffer.wrap(feedImage(item.getAttribute("image")));
			sb.append(el("ImageUrl", "http://rc1.images.example/FeedImage.ashx?Name=" + item.getAttribute("image")))
				.append(el("ImageWidth", String.valueOf(png.getInt(16)))).append(el("ImageHeight", String.valueOf(png.getInt(20))));
		}
		return sb.append("</Item>").toString();
	}

	private static String fields(Element station) {
		StringBuilder sb = new StringBuilder();
		for (String name : FIELDS) sb.append(el(name, text(station, name)));
		return sb.toString();
	}

	private byte[] stationImage(String stationID) throws IOException {
		File file = new File(_dir, "images/" + stationID + ".png");
		return _stations.containsKey(stationID) && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private byte[] feedImage(String name) throws IOException {
		File file = new File(_dir, "images/feed/" + name);
		return name != null && name.matches("[\\w-]+\\.png") && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static String query(URI uri, String name) {
		for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
			if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
		}
		return null;
	}

	// The protocol's 8-bit LFSR XOR (ServerRequest.scramble): applying it twice restores the data.
	static void scramble(byte[] buffer) {
		int key = 0x34;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) (buffer[i] ^ key);
			int input = (key & 0x80) ^ ((key & 0x04) << 5) ^ ((key & 0x02) << 6) ^ ((key & 0x01) << 7);
			key = ((key >>> 1) | input) & 0xFF;
		}
	}

	private Element load(String name) throws IOException {
		try {
			return parse(Files.readAllBytes(new File(_dir, name).toPath()));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad data file " + name, e);
		}
	}

	// Without deferred node expansion, so that handler threads can read the data files' DOM at the same time.
	private static Element parse(byte[] bytes) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	// Direct child elements with that name; none for a null parent.
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) list.add((Element) n);
		}
		return list;
	}

	// The text of a direct child, "" if missing.
	private static String text(Element parent, String name) {
		Element child = child(parent, name);
		return child == null ? "" : child.getTextContent();
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + esc(text) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// The child elements of a data file's root, as XML text.
	private static String inner(Element root) {
		StringBuilder sb = new StringBuilder();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) sb.append(xml(n));
		}
		return sb.toString();
	}

	private static String xml(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Server server = start(port, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("Directory server on 127.0.0.1:" + server.port() + ", data " + server._dir);
	}
}
