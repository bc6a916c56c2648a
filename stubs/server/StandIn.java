// A plain stand-in for the web services the app calls (SoundCloud, Mixcloud, AudioMack, BlogTalkRadio,
// the music feed, the radio station list and artwork), not the real servers. JDK only, run by stubs/standin.sh:
//   java stubs/server/StandIn.java <dataDir> <keystore.p12> <password>
// HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443; the service is chosen by the Host header and every answer is
// made from the request and the files in <dataDir>. Prints "up" once both ports listen.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
	private static final String JSON = "application/json; charset=utf-8";
	private static final String XML = "text/xml; charset=utf-8";
	private static final int AUDIOMACK_PAGE_SIZE = 4;
	private static Path sData;

	public static void main(String[] args) throws Exception {
		sData = Paths.get(args[0]);
		char[] password = args[2].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", StandIn::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("up");
	}

	private static void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = (host == null) ? "" : host.toLowerCase().replaceFirst(":(80|443)$", "");
		String scheme = (ex instanceof HttpsExchange) ? "https://" : "http://";
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
		try {
			switch (scheme + host) {
			case "https://api.soundcloud.com":
				soundCloud(ex, path, query);
				break;
			case "https://api.mixcloud.com":
				mixcloud(ex, path);
				break;
			case "https://api.audiomack.com":
				audioMack(ex, path, query);
				break;
			case "http://www.blogtalkradio.com":
				// BlogTalkRadio feeds begin with a UTF-8 byte-order mark
				serveFile(ex, path, "^/([\\w-]+)\\.rss$", "blogtalkradio/%s.rss", XML, "\uFEFF");
				break;
			case "http://feeds.lorrolor.example":
				serveFile(ex, path, "^/([\\w-]+)\\.rss$", "feeds/%s.rss", XML, "");
				break;
			case "http://radio.lorrolor.example":
				// the station list of the user id asked for
				serveFile(ex, path + "?" + query.get("userid"), "^/stations\\.xml\\?(\\d+)$", "radio/%s.xml", XML, "");
				break;
			case "http://images.lorrolor.example":
				serveFile(ex, path, "^/art/([\\w-]+)\\.png$", "art/%s.png", "image/png", null);
				break;
			default:
				reply(ex, 404, "text/plain", "no such service: " + scheme + host);
			}
		} catch (IllegalArgumentException e) {
			reply(ex, 400, "text/plain", "bad request: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", e.toString());
		}
	}

	// POST /oauth2/token, GET /resolve?url=http://soundcloud.com/NAME, GET /users/ID/tracks?limit=N
	private static int soundCloud(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		if (path.equals("/oauth2/token")) {
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!ex.getRequestMethod().equals("POST") || !"client_credentials".equals(form.get("grant_type"))
					|| form.get("client_id") == null || form.get("client_secret") == null) {
				return reply(ex, 401, JSON, "{\"error\":\"invalid_client\"}");
			}
			String id = Integer.toHexString(form.get("client_id").hashCode());
			return reply(ex, 200, JSON, "{\"access_token\":\"standin-" + id + "\",\"expires_in\":21599,\"scope\":\"*\","
					+ "\"refresh_token\":\"standin-refresh-" + id + "\"}");
		}
		if (query.get("client_id") == null && ex.getRequestHeaders().getFirst("Authorization") == null) {
			return reply(ex, 401, JSON, "{\"errors\":[{\"error_message\":\"401 - Unauthorized\"}]}");
		}
		Properties users = new Properties();
		try (Reader in = Files.newBufferedReader(sData.resolve("soundcloud/users.properties"))) {
			users.load(in);
		}
		if (path.equals("/resolve")) {
			String name = String.valueOf(query.get("url")).replaceFirst("^https?://(www\\.)?soundcloud\\.com/([^/?]+)/?$", "$2");
			String id = users.getProperty(name);
			if (id == null) {
				return reply(ex, 404, JSON, "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}");
			}
			ex.getResponseHeaders().set("Location", "https://api.soundcloud.com/users/" + id);
			return reply(ex, 302, JSON, "{\"status\":\"302 - Found\",\"location\":\"https://api.soundcloud.com/users/" + id + "\"}");
		}
		Matcher m = Pattern.compile("^/users/(\\d+)/tracks(\\.json)?$").matcher(path);
		List<String> tracks = m.matches() && users.containsValue(m.group(1)) ? readLines("soundcloud/" + m.group(1) + ".jsonl") : null;
		if (tracks == null) {
			return reply(ex, 404, JSON, "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}");
		}
		int limit = Math.max(0, Integer.parseInt(query.getOrDefault("limit", "50")));
		return reply(ex, 200, JSON, "[" + String.join(",", tracks.subList(0, Math.min(limit, tracks.size()))) + "]");
	}

	// GET /NAME/cloudcasts/
	private static int mixcloud(HttpExchange ex, String path) throws IOException {
		Matcher m = Pattern.compile("^/([\\w-]+)/cloudcasts/?$").matcher(path);
		List<String> casts = m.matches() ? readLines("mixcloud/" + m.group(1) + ".jsonl") : null;
		if (casts == null) {
			return reply(ex, 404, JSON, "{\"error\":{\"message\":\"The requested object does not exist\",\"type\":\"NotFound\"}}");
		}
		return reply(ex, 200, JSON, "{\"data\":[" + String.join(",", casts) + "],\"name\":\"Cloudcasts\"}");
	}

	// POST /v1/artist/SLUG/uploads?page=N with an OAuth 1.0 Authorization header; pages of AUDIOMACK_PAGE_SIZE
	private static int audioMack(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("oauth_consumer_key=")) {
			return reply(ex, 401, JSON, "{\"errorcode\":1052,\"message\":\"OAuth signature is missing\"}");
		}
		Matcher m = Pattern.compile("^/v1/artist/([\\w-]+)/uploads$").matcher(path);
		List<String> tracks = m.matches() ? readLines("audiomack/" + m.group(1) + ".jsonl") : null;
		if (tracks == null) {
			return reply(ex, 404, JSON, "{\"errorcode\":1004,\"message\":\"Artist not found\"}");
		}
		int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
		int from = Math.min((page - 1) * AUDIOMACK_PAGE_SIZE, tracks.size());
		int to = Math.min(from + AUDIOMACK_PAGE_SIZE, tracks.size());
		return reply(ex, 200, JSON, "{\"results\":[" + String.join(",", tracks.subList(from, to)) + "]}");
	}

	// Serves the data file named by the first group of pattern on key, after prefix (null: binary file)
	private static int serveFile(HttpExchange ex, String key, String pattern, String file, String type, String prefix)
			throws IOException {
		Matcher m = Pattern.compile(pattern).matcher(key);
		Path p = m.matches() ? sData.resolve(String.format(file, m.group(1))) : null;
		if (p == null || !Files.isRegularFile(p)) {
			return reply(ex, 404, "text/plain", "not found");
		}
		if (prefix == null) {
			return reply(ex, 200, type, Files.readAllBytes(p));
		}
		return reply(ex, 200, type, prefix + Files.readString(p));
	}

	// The non-empty lines of a data file (one JSON object a line), null when there is no such file
	private static List<String> readLines(String file) throws IOException {
		Path p = sData.resolve(file);
		if (!Files.isRegularFile(p)) {
			return null;
		}
		List<String> lines = Files.readAllLines(p);
		lines.removeIf(String::isBlank);
		return lines;
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static int reply(HttpExchange ex, int code, String type, String body) throws IOException {
		return reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static int reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + code);
		ex.getResponseHeaders().set("Server", "StandIn");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
		return code;
	}
}
