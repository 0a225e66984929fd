/*
 * Stand-in for the remote resource services that DropBoxService and FacebookService
 * call (Dropbox API 1 and Facebook's Graph API, both signed with OAuth 1.0 HMAC-SHA1),
 * served over HTTP on this machine. It issues request and access tokens, lists a folder
 * on disk as Dropbox metadata or as Facebook photos, and serves its files. Every request
 * must carry an OAuth signature made with the secret of a consumer it knows (those of the
 * classpath externalCredentials.properties) and, past the request token, with a token
 * secret it issued: others get 401.
 *
 *   java standin.OAuthServiceStandIn <port> <folder>
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OAuthServiceStandIn {

	final HttpServer server;
	final File folder;
	/** consumer key to consumer secret */
	final Map<String, String> consumers = new HashMap<String, String>();
	/** token to token secret, request and access tokens */
	final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	final Map<String, Boolean> accessTokens = new ConcurrentHashMap<String, Boolean>();

	public OAuthServiceStandIn(int port, File folder) throws IOException {
		this.folder = folder;
		Properties credentials = new Properties();
		try (InputStream is = OAuthServiceStandIn.class.getClassLoader().getResourceAsStream("externalCredentials.properties")) {
			credentials.load(is);
		}
		for (String name : credentials.stringPropertyNames())
			if (name.endsWith(".consumerKey"))
				consumers.put(credentials.getProperty(name),
						credentials.getProperty(name.replace(".consumerKey", ".consumerSecret")));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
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

	void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Map<String, String> oauth = new HashMap<String, String>();
			if (!verify(exchange, oauth)) {
				send(exchange, 401, "text/plain", "invalid signature".getBytes("UTF-8"));
			} else if (path.endsWith("/oauth/request_token")) {
				send(exchange, 200, "text/plain", issue(false).getBytes("UTF-8"));
			} else if (path.endsWith("/oauth/access_token")) {
				// Any request token is traded for an access token at once, with no user
				// authorization or verifier check, unlike Dropbox's OAuth 1 flow, which issues
				// access tokens only for request tokens the user approved.
				tokens.remove(oauth.get("oauth_token"));
				send(exchange, 200, "text/plain", issue(true).getBytes("UTF-8"));
			} else if (!accessTokens.containsKey(String.valueOf(oauth.get("oauth_token")))) {
				send(exchange, 401, "text/plain", "no access token".getBytes("UTF-8"));
			} else if (path.equals("/1/account/info") || path.equals("/me")) {
				// Both ping paths return this fixed account JSON whatever the token, where the
				// real services return the signed-in user's details.
				send(exchange, 200, "application/json", "{\"uid\": \"standin\", \"name\": \"Stand-in\"}".getBytes("UTF-8"));
			} else if (path.startsWith("/1/metadata/dropbox")) {
				File dir = file(path.substring("/1/metadata/dropbox".length()));
				StringBuilder json = new StringBuilder("{\"path\": \"" + relative(dir) + "\", \"is_dir\": true, \"contents\": [");
				String separator = "";
				for (File child : children(dir)) {
					// Entries carry only path, is_dir and mime_type, whereas Dropbox metadata also
					// gives size, modification time and revision.
					json.append(separator).append("{\"path\": \"").append(relative(child)).append("\", \"is_dir\": ")
							.append(child.isDirectory());
					if (child.isFile())
						json.append(", \"mime_type\": \"").append(Files.probeContentType(child.toPath())).append('"');
					json.append('}');
					separator = ", ";
				}
				send(exchange, 200, "application/json", json.append("]}").toString().getBytes("UTF-8"));
			} else if (path.startsWith("/1/files/dropbox") || path.startsWith("/1/thumbnails/dropbox")) {
				// Thumbnails get the full file bytes here, whereas Dropbox returns a scaled-down
				// image.
				File file = file(path.substring(path.indexOf("/dropbox") + "/dropbox".length()));
				send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
			} else if (path.endsWith("/photos")) {
				String id = URLDecoder.decode(path.substring(1, path.length() - "/photos".length()), "UTF-8");
				File dir = file("me".equals(id) ? "" : id);
				StringBuilder json = new StringBuilder("{\"data\": [");
				String separator = "";
				for (File child : children(dir))
					if (child.isFile()) {
						// Photo ids are URL-encoded relative file paths, and the list has no
						// paging member, unlike Graph's numeric ids and paged results.
						json.append(separator).append("{\"id\": \"").append(URLEncoder.encode(relative(child).substring(1), "UTF-8"))
								.append("\", \"name\": \"").append(child.getName()).append("\"}");
						separator = ", ";
					}
				send(exchange, 200, "application/json", json.append("]}").toString().getBytes("UTF-8"));
			} else if (path.endsWith("/picture")) {
				// The type query of the picture is ignored and the whole file is sent, whereas
				// Graph serves a picture sized by type.
				File file = file(URLDecoder.decode(path.substring(1, path.length() - "/picture".length()), "UTF-8"));
				send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "text/plain", "unknown".getBytes("UTF-8"));
			}
		} catch (IOException e) {
			send(exchange, 404, "text/plain", String.valueOf(e.getMessage()).getBytes("UTF-8"));
		}
	}

	String issue(boolean access) {
		String token = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
		tokens.put(token, secret);
		if (access)
			accessTokens.put(token, true);
		return "oauth_token=" + token + "&oauth_token_secret=" + secret + (access ? "" : "&oauth_callback_confirmed=true");
	}

	File file(String path) throws IOException {
		File file = new File(folder, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
		if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.exists())
			throw new IOException("not found: " + path);
		return file;
	}

	List<File> children(File dir) {
		File[] files = dir.listFiles();
		List<File> children = new ArrayList<File>();
		if (files != null)
			Collections.addAll(children, files);
		Collections.sort(children);
		return children;
	}

	String relative(File file) throws IOException {
		String path = file.getCanonicalPath().substring(folder.getCanonicalPath().length());
		return path.isEmpty() ? "/" : path;
	}

	/**
	 * Checks the request's OAuth 1.0 HMAC-SHA1 signature against the consumer's secret and
	 * the secret of the token it names; fills oauth with the Authorization header's parameters
	 */
	boolean verify(HttpExchange exchange, Map<String, String> oauth) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth "))
			return false;
		for (String part : header.substring(6).split(",")) {
			String[] pair = part.trim().split("=", 2);
			if (pair.length == 2 && !"realm".equals(pair[0]))
				oauth.put(decode(pair[0]), decode(pair[1].replaceAll("^\"|\"$", "")));
		}
		String consumerSecret = consumers.get(oauth.get("oauth_consumer_key"));
		String token = oauth.get("oauth_token");
		String tokenSecret = token == null || token.isEmpty() ? "" : tokens.get(token);
		if (consumerSecret == null || tokenSecret == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")))
			return false;
		List<String> parameters = new ArrayList<String>();
		for (Map.Entry<String, String> entry : oauth.entrySet())
			if (!"oauth_signature".equals(entry.getKey()))
				parameters.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				parameters.add(encode(decode(nameValue[0])) + "=" + encode(nameValue.length > 1 ? decode(nameValue[1]) : ""));
			}
		Collections.sort(parameters);
		String host = exchange.getRequestHeaders().getFirst("Host");
		String base = exchange.getRequestMethod().toUpperCase() + "&" + encode("http://" + host.toLowerCase()
				+ exchange.getRequestURI().getRawPath()) + "&" + encode(String.join("&", parameters));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
			return expected.equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	static String decode(String value) throws IOException {
		return URLDecoder.decode(value, "UTF-8");
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		OAuthServiceStandIn standIn = new OAuthServiceStandIn(Integer.parseInt(args[0]), new File(args[1]));
		standIn.start();
		System.out.println("OAuth service stand-in on http://localhost:" + standIn.getPort() + "/ serving " + args[1]);
	}
}
