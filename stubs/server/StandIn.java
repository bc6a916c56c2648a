// A plain stand-in for the web services the app reads (SoundCloud, Mixcloud, AudioMack, BlogTalkRadio, the music feed,
// the radio list, artwork), not the real servers: HTTP 80 and HTTPS 443 on 127.0.0.1, answers made from the data files.
// Run by stubs/standin.sh (java StandIn.java DATADIR KEYSTORE PASSWORD); prints "up" once it listens.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
	private static final String ART = "http://images.lorrolor.example/art/";
	private static final String JSON = "application/json; charset=utf-8";
	private static Path sData;

	public static void main(String[] args) throws Exception {
		sData = Path.of(args[0]);
		char[] password = args[2].toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(KeyStore.getInstance(new File(args[1]), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https }) {
			server.createContext("/", StandIn::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("up");
	}

	// The service is picked by the Host header without its port
	private static void handle(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		String query = String.valueOf(ex.getRequestURI().getQuery());
		try {
			switch (host) {
			case "api.soundcloud.com":
				soundCloud(ex, path, query);
				break;
			case "api.mixcloud.com":
				mixcloud(ex, path);
				break;
			case "api.audiomack.com":
				audioMack(ex, path, query);
				break;
			case "www.blogtalkradio.com":
				// BlogTalkRadio feeds begin with a byte-order mark
				file(ex, "blogtalkradio" + path, "\uFEFF");
				break;
			case "feeds.lorrolor.example":
				file(ex, "feeds" + path, "");
				break;
			case "radio.lorrolor.example":
				file(ex, path.equals("/stations.xml") ? "radio/" + param(query, "userid") + ".xml" : "", "");
				break;
			case "images.lorrolor.example":
				file(ex, path.startsWith("/art/") ? path : "", "");
				break;
			default:
				reply(ex, 404, "text/plain", "no such service: " + host);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", e.toString());
		}
	}

	// POST /oauth2/token with client credentials, GET /resolve?url=http://soundcloud.com/NAME, GET /users/ID/tracks?limit=N
	private static void soundCloud(HttpExchange ex, String path, String query) throws IOException {
		Properties users = new Properties();
		try (Reader in = Files.newBufferedReader(sData.resolve("soundcloud/users.properties"))) {
			users.load(in);
		}
		String id = users.getProperty(param(query, "url").replaceFirst(".*/", ""));
		Matcher m = Pattern.compile("/users/(\\d+)/tracks").matcher(path);
		List<String[]> rows = m.matches() ? rows("soundcloud/" + m.group(1) + ".txt") : null;
		if (path.equals("/oauth2/token")) {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Any client id and secret are accepted as long as the form names both, and the token
			// is always the same fixed string; the real SoundCloud token endpoint checks the
			// credentials and issues a fresh token.
			if (ex.getRequestMethod().equals("POST") && form.contains("grant_type=client_credentials")
					&& form.contains("client_id=") && form.contains("client_secret=")) {
				reply(ex, 200, JSON, json("{'access_token':'standin','expires_in':3600,'scope':'*'}"));
			} else {
				reply(ex, 401, JSON, json("{'error':'invalid_client'}"));
			}
		} else if (path.equals("/resolve") && id != null) {
			ex.getResponseHeaders().set("Location", "https://api.soundcloud.com/users/" + id);
			reply(ex, 302, JSON, json("{'status':'302 - Found','location':'https://api.soundcloud.com/users/%s'}", id));
		} else if (rows != null) {
			int limit = Integer.parseInt(param(query, "limit"));
			reply(ex, 200, JSON, json("[%s]", tracks(rows, 1, limit + 1, "", "{'id':%8$s,'title':'%4$s','duration':%7$s000,"
					+ "'artwork_url':'%6$s','permalink_url':'http://soundcloud.com/%2$s/%5$s',"
					+ "'stream_url':'http://streams.lorrolor.example/soundcloud/%8$s.mp3',"
					+ "'user':{'permalink':'%2$s','avatar_url':'%3$s'}}")));
		} else {
			reply(ex, 404, "text/plain", "not found");
		}
	}

	// GET /NAME/cloudcasts/
	private static void mixcloud(HttpExchange ex, String path) throws IOException {
		Matcher m = Pattern.compile("/([\\w-]+)/cloudcasts/").matcher(path);
		List<String[]> rows = m.matches() ? rows("mixcloud/" + m.group(1) + ".txt") : null;
		if (rows == null) {
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		// Every track in the data file comes back in one response with no paging object, while the
		// real Mixcloud API splits long lists into pages and links to the next one.
		reply(ex, 200, JSON, json("{'data':[%s]}", tracks(rows, 1, rows.size(), m.group(1), "{'key':'/%1$s/%5$s/',"
				+ "'slug':'%5$s','name':'%4$s','audio_length':%7$s,'user':{'name':'%2$s','pictures':{'320wx320h':'%3$s'}},"
				+ "'pictures':{'thumbnail':'%6$s','640wx640h':'%6$s'}}")));
	}

	// POST /v1/artist/NAME/uploads?page=N, 4 tracks a page: past the last page the results are empty
	private static void audioMack(HttpExchange ex, String path, String query) throws IOException {
		Matcher m = Pattern.compile("/v1/artist/([\\w-]+)/uploads").matcher(path);
		List<String[]> rows = m.matches() ? rows("audiomack/" + m.group(1) + ".txt") : null;
		if (rows == null) {
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		int from = 1 + 4 * (Integer.parseInt(param(query, "page")) - 1);
		reply(ex, 200, JSON, json("{'results':[%s]}", tracks(rows, from, from + 4, m.group(1), "{'id':%8$s,'title':'%4$s',"
				+ "'artist':'%2$s','image':'%6$s','duration':'%7$s','url_slug':'%5$s',"
				+ "'streaming_url':'http://streams.lorrolor.example/audiomack/%1$s/%5$s.mp3',"
				+ "'uploader':{'url_slug':'%1$s','name':'%2$s','image':'%3$s'}}")));
	}

	// A data file as it is (text after prefix), 404 when there is none
	private static void file(HttpExchange ex, String name, String prefix) throws IOException {
		Path p = sData.resolve(name.replaceFirst("^/", ""));
		if (!Files.isRegularFile(p)) {
			reply(ex, 404, "text/plain", "not found");
		} else if (name.endsWith(".png")) {
			reply(ex, 200, "image/png", Files.readAllBytes(p));
		} else {
			reply(ex, 200, "text/xml; charset=utf-8", prefix + Files.readString(p));
		}
	}

	// A data file's lines split at '|' (null if none): the owner (name|art), then the tracks (title|art|seconds[|id])
	private static List<String[]> rows(String name) throws IOException {
		Path p = sData.resolve(name);
		if (!Files.isRegularFile(p)) {
			return null;
		}
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(p)) {
			rows.add(line.split("\\|"));
		}
		return rows;
	}

	// Tracks from..to-1 as JSON by template, its %1$s..%8$s: the name asked for, the owner's name and art URL, the
	// track's title, its slug (lower case, '-' for ' '), art URL, seconds and id
	private static String tracks(List<String[]> rows, int from, int to, String name, String template) {
		List<String> items = new ArrayList<String>();
		String[] owner = rows.get(0);
		for (String[] t : rows.subList(Math.min(from, rows.size()), Math.min(to, rows.size()))) {
			items.add(json(template, name, owner[0], ART + owner[1] + ".png", t[0], t[0].toLowerCase().replace(' ', '-'),
					ART + t[1] + ".png", t[2], t.length > 3 ? t[3] : ""));
		}
		return String.join(",", items);
	}

	// JSON written with ' for " (as String.format)
	private static String json(String format, Object... args) {
		return String.format(format.replace('\'', '"'), args);
	}

	private static String param(String query, String name) {
		Matcher m = Pattern.compile("(^|&)" + name + "=([^&]*)").matcher(query);
		return m.find() ? m.group(2) : "";
	}

	private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + code);
		ex.getResponseHeaders().set("Server", "StandIn");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
