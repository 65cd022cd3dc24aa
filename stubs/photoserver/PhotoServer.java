/*
 * Stand-in for the photo server that PhotoSync uploads to, which cannot be had here; plain JDK.
 * Its OAuth 1.0a part is a plain stand-in: it hands out tokens without checking signatures, and
 * its authorize page signs in whoever gives a user name. Its album part does the real work: it
 * keeps each upload's bytes under the folder it is given, listed in index.tsv with the user, the
 * album, the album's permission, the kind and the title, and refuses tokens it never issued.
 *
 * Start: java stubs/photoserver/PhotoServer.java PORT FOLDER
 */
package photoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoServer {
	private final HttpServer server;
	private final File folder;
	private final SecureRandom random = new SecureRandom();
	// request token -> user name, "" until the authorize page signs someone in
	private final Map<String, String> requestTokens = new HashMap<>();
	private final Map<String, String> verifiers = new HashMap<>();
	// access token -> user name
	private final Map<String, String> accessTokens = new HashMap<>();
	private final List<Album> albums = new ArrayList<>();

	private static class Album {
		final int id;
		final String user, title;
		final boolean isPublic;

		Album(int id, String user, String title, boolean isPublic) {
			this.id = id;
			this.user = user;
			this.title = title;
			this.isPublic = isPublic;
		}

		String json() {
			return "{\"id\":\"" + id + "\",\"title\":" + quote(title) + ",\"public\":" + isPublic + "}";
		}
	}

	public PhotoServer(int port, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				answer(exchange, 400, "text/plain", "Bad request: " + e);
			}
		});
	}

	public static void main(String[] args) throws IOException {
		PhotoServer photoServer = new PhotoServer(Integer.parseInt(args[0]), new File(args[1]));
		photoServer.start();
		System.out.println("Photo server on port " + photoServer.getPort() + ", keeping uploads in " + args[1]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		Map<String, String> oauth = oauthParameters(exchange.getRequestHeaders().getFirst("Authorization"));
		if (path.equals("/oauth/request_token")) {
			// Any request here gets a request token, signed or not and with or without
			// oauth_callback, and the answer still confirms a callback. Under OAuth 1.0a the
			// client must send oauth_callback in a signed request before the server confirms it.
			String token = secret(), tokenSecret = secret();
			requestTokens.put(token, "");
			answer(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + token
					+ "&oauth_token_secret=" + tokenSecret + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			if (exchange.getRequestMethod().equals("POST")) {
				params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			String token = params.get("oauth_token");
			String user = params.get("username");
			if (!requestTokens.containsKey(token)) {
				answer(exchange, 400, "text/plain", "Unknown request token");
			} else if (user == null || user.trim().isEmpty()) {
				answer(exchange, 200, "text/html", signInPage(token, user == null ? "" : "<div class=\"error\">Required</div>"));
			} else {
				// The verifier is only shown on the page. An OAuth 1.0a server given a callback
				// URL would redirect there with oauth_token and oauth_verifier, which this stub
				// never does.
				String verifier = String.valueOf(100000 + random.nextInt(900000));
				requestTokens.put(token, user.trim());
				verifiers.put(token, verifier);
				answer(exchange, 200, "text/html", "<html><body><p>Signed in as " + user.trim()
						+ ". Your code:</p><span id=\"oauth_verifier\">" + verifier + "</span></body></html>");
			}
		} else if (path.equals("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			String verifier = verifiers.remove(token);
			if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
				answer(exchange, 401, "text/plain", "The request token or the verifier is wrong");
			} else {
				String accessToken = secret(), accessSecret = secret();
				accessTokens.put(accessToken, requestTokens.remove(token));
				answer(exchange, 200, "application/x-www-form-urlencoded",
						"oauth_token=" + accessToken + "&oauth_token_secret=" + accessSecret);
			}
		} else if (path.startsWith("/api/")) {
			String user = accessTokens.get(oauth.get("oauth_token"));
			if (user == null) {
				answer(exchange, 403, "text/plain", "Unknown access token, please sign in again");
				return;
			}
			handleApi(exchange, path, params, user);
		} else {
			answer(exchange, 404, "text/plain", "Not found: " + path);
		}
	}

	private void handleApi(HttpExchange exchange, String path, Map<String, String> params, String user) throws IOException {
		Matcher upload = Pattern.compile("/api/albums/(\\d+)/(photos|videos)").matcher(path);
		if (path.equals("/api/account")) {
			StringBuilder list = new StringBuilder();
			for (Album album : albums) {
				if (album.user.equals(user)) {
					list.append(list.length() == 0 ? "" : ",").append(album.json());
				}
			}
			answer(exchange, 200, "application/json", "{\"username\":" + quote(user) + ",\"albums\":[" + list + "]}");
		} else if (path.equals("/api/albums") && params.get("title") != null) {
			Album album = new Album(albums.size() + 1, user, params.get("title"), "true".equals(params.get("public")));
			albums.add(album);
			answer(exchange, 201, "application/json", album.json());
		} else if (upload.matches() && params.get("title") != null) {
			int id = Integer.parseInt(upload.group(1));
			Album album = id <= albums.size() ? albums.get(id - 1) : null;
			if (album == null || !album.user.equals(user)) {
				answer(exchange, 404, "text/plain", "No such album");
				return;
			}
			String kind = upload.group(2).equals("photos") ? "photo" : "video";
			File file = Files.createTempFile(folder.toPath(), kind + "-", "").toFile();
			Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			try (FileWriter index = new FileWriter(new File(folder, "index.tsv"), true)) {
				index.write(file.getName() + "\t" + user + "\t" + album.title + "\t" + (album.isPublic ? "public" : "private")
						+ "\t" + kind + "\t" + params.get("title") + "\n");
			}
			answer(exchange, 201, "application/json", "{\"id\":\"" + file.getName() + "\",\"size\":" + file.length() + "}");
		} else {
			answer(exchange, 404, "text/plain", "Not found: " + path);
		}
	}

	private static String signInPage(String token, String error) {
		return "<html><body>" + error + "<form method=\"post\" action=\"/oauth/authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
				+ "<input name=\"username\"><input type=\"submit\" value=\"Sign in\"></form></body></html>";
	}

	private String secret() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static Map<String, String> form(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}
		return params;
	}

	private static Map<String, String> oauthParameters(String header) {
		Map<String, String> params = new HashMap<>();
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				params.put(m.group(1), decode(m.group(2)));
			}
		}
		return params;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
