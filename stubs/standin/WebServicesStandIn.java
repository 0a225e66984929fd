/*
 * Stand-in for the web services the program reaches by name, served on this machine
 * (a hosts file, stubs/standin/hosts, maps their names to 127.0.0.1; see README).
 * Each part answers from the request, by the Host it names:
 *  - www.gravatar.com (webapi.Gravatar): /avatar/<md5>.png, an 80x80 avatar coloured from the hash;
 *  - static.example (StoreCollectionBackend.getDefaultThumbnail): /media/<name>-<W>x<H>.gif, a grey
 *    placeholder of that size;
 *  - img.youtube.com (YouTubeThumbnailer): /vi/<video id>/0.jpg, a 480x360 frame coloured from the id;
 *  - www.wunderground.com (WeatherAgent): /history/airport/<code>/<y>/<m>/<d>/DailyHistory.html, the
 *    hourly observations (time, temperature, conditions) of that day, computed from the date;
 *  - the SSO service (SSOTools, reached through its own settings): /authssotoken/token/get issues a
 *    token for a request signed as SSOTools signs (HMAC-SHA256 keyed with the enc key over the sorted
 *    parameters and the sign key), /authssotoken/token/check accepts a signed request with a token it
 *    issued for that user and time;
 *  - email.<region>.amazonaws.com over HTTPS with its own certificate (AWSEmailSenderProcessor through
 *    the AWS SDK): Amazon SES's VerifyEmailAddress, ListVerifiedEmailAddresses (the addresses it was
 *    asked to verify) and SendRawEmail/SendEmail, each message written to the mail folder;
 *  - any other host (documents for xml.URIResolver): the files of the documents folder.
 *
 *   java standin.WebServicesStandIn <http port> <https port> <documents folder> <mail folder> [sign key] [enc key]
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class WebServicesStandIn {

	static final String[] CONDITIONS = { "Clear", "Partly Cloudy", "Mostly Cloudy", "Overcast", "Light Rain", "Rain", "Fog" };

	final HttpServer http;
	final HttpsServer https;
	final File documents;
	final File mail;
	final String signKey;
	final String encKey;
	/** issued SSO tokens: user|time to token */
	final Map<String, String> ssoTokens = new ConcurrentHashMap<String, String>();
	final Set<String> verifiedAddresses = new TreeSet<String>();

	public WebServicesStandIn(int httpPort, int httpsPort, File documents, File mail, String signKey, String encKey)
			throws Exception {
		this.documents = documents;
		this.mail = mail;
		this.signKey = signKey;
		this.encKey = encKey;
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/", this::handle);
		https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
		https.createContext("/", this::handle);
	}

	/** An SSL context on a certificate made for the occasion by the JDK's keytool */
	static SSLContext selfSigned() throws Exception {
		File keystore = File.createTempFile("standin", ".p12");
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=standin", "-storetype",
				"PKCS12", "-keystore", keystore.getPath(), "-storepass", "standin", "-keypass", "standin")
				.redirectErrorStream(true).start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream is = new FileInputStream(keystore)) {
			store.load(is, "standin".toCharArray());
		}
		keystore.delete();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	public void start() {
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getHttpsPort() {
		return https.getAddress().getPort();
	}

	void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
		try {
			Matcher m;
			if (host.equals("www.gravatar.com") && (m = Pattern.compile("/avatar/([0-9a-f]+)\\.png").matcher(path)).matches()) {
				send(exchange, 200, "image/png", image(80, 80, m.group(1), "png"));
			} else if (host.equals("static.example") && (m = Pattern.compile("/media/.*-(\\d+)x(\\d+)\\.gif").matcher(path)).matches()) {
				send(exchange, 200, "image/gif", image(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), null, "gif"));
			} else if (host.equals("img.youtube.com") && (m = Pattern.compile("/vi/([^/]+)/0\\.jpg").matcher(path)).matches()) {
				send(exchange, 200, "image/jpeg", image(480, 360, m.group(1), "jpg"));
			} else if (host.equals("www.wunderground.com")
					&& (m = Pattern.compile("/history/airport/(\\w+)/(\\d+)/(\\d+)/(\\d+)/DailyHistory\\.html").matcher(path)).matches()) {
				send(exchange, 200, "text/html", weather(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
						Integer.parseInt(m.group(4))).getBytes("UTF-8"));
			} else if (path.equals("/authssotoken/token/get")) {
				if (!signed(query))
					send(exchange, 403, "text/plain", "bad signature".getBytes("UTF-8"));
				else {
					String token = UUID.randomUUID().toString();
					ssoTokens.put(query.get("user") + "|" + query.get("time"), token);
					send(exchange, 200, "text/plain", token.getBytes("UTF-8"));
				}
			} else if (path.equals("/authssotoken/token/check")) {
				String issued = ssoTokens.get(query.get("user") + "|" + query.get("time"));
				if (!signed(query) || issued == null || !issued.equals(query.get("token")))
					send(exchange, 403, "text/plain", "invalid token".getBytes("UTF-8"));
				else
					send(exchange, 200, "text/xml", ("<user name='" + query.get("user") + "'/>").getBytes("UTF-8"));
			} else if (host.startsWith("email.") && host.endsWith(".amazonaws.com")) {
				ses(exchange);
			} else {
				File file = new File(documents, path).getCanonicalFile();
				if (!file.getPath().startsWith(documents.getCanonicalPath()) || !file.isFile())
					send(exchange, 404, "text/plain", ("no " + path).getBytes("UTF-8"));
				else
					send(exchange, 200, "application/xml", Files.readAllBytes(file.toPath()));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	/** An image of the size, coloured from the seed (grey without one), in the format */
	static byte[] image(int width, int height, String seed, String format) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color color = Color.GRAY;
		if (seed != null) {
			byte[] digest = MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
			color = new Color(digest[0] & 0xff, digest[1] & 0xff, digest[2] & 0xff);
		}
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillOval(width / 4, height / 4, width / 2, height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** The day's hourly observations; temperatures follow the season and the hour, conditions the date */
	static String weather(String airport, int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day);
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		StringBuilder html = new StringBuilder("<html><head><title>Weather History for " + airport + "</title></head><body>"
				+ "<h2>" + year + "/" + month + "/" + day + "</h2><table id='obsTable'><thead><tr><th>Time (CET)</th>"
				+ "<th>Temp.</th><th>Conditions</th></tr></thead><tbody>");
		for (int hour = 0; hour < 24; hour++) {
			double seasonal = 12 - 10 * Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.0);
			double daily = -4 * Math.cos(2 * Math.PI * (hour - 3) / 24.0);
			String time = (hour % 12 == 0 ? 12 : hour % 12) + ":00 " + (hour < 12 ? "AM" : "PM");
			String conditions = CONDITIONS[Math.abs((year * 372 + month * 31 + day + hour / 6) * 7919) % CONDITIONS.length];
			html.append("<tr><td>" + time + "</td><td><span class='b'>" + Math.round(seasonal + daily) + "</span>&nbsp;&deg;C</td><td>"
					+ conditions + "</td></tr>");
		}
		return html.append("</tbody></table></body></html>").toString();
	}

	/** Whether the query's hash is the one SSOTools computes over its other parameters */
	boolean signed(Map<String, String> query) throws Exception {
		StringBuilder buffer = new StringBuilder();
		for (String key : new TreeSet<String>(query.keySet()))
			if (!"hash".equals(key))
				buffer.append(key).append(query.get(key));
		buffer.append("key").append(signKey);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(encKey.getBytes("UTF-8"), "HmacSHA256"));
		String hash = new java.math.BigInteger(1, mac.doFinal(buffer.toString().getBytes("UTF-8"))).toString(16);
		return (hash.length() % 2 != 0 ? "0" + hash : hash).equals(query.get("hash"));
	}

	/** Amazon SES's query API: the action and its parameters in the form body */
	void ses(HttpExchange exchange) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;)
			body.write(buffer, 0, n);
		Map<String, String> form = parameters(body.toString("UTF-8"));
		String action = form.get("Action");
		String result = "";
		if ("VerifyEmailAddress".equals(action)) {
			synchronized (verifiedAddresses) {
				verifiedAddresses.add(form.get("EmailAddress"));
			}
		} else if ("ListVerifiedEmailAddresses".equals(action)) {
			StringBuilder members = new StringBuilder();
			synchronized (verifiedAddresses) {
				for (String address : verifiedAddresses)
					members.append("<member>").append(address).append("</member>");
			}
			result = "<ListVerifiedEmailAddressesResult><VerifiedEmailAddresses>" + members
					+ "</VerifiedEmailAddresses></ListVerifiedEmailAddressesResult>";
		} else if ("SendRawEmail".equals(action)) {
			String id = UUID.randomUUID().toString();
			mail.mkdirs();
			Files.write(new File(mail, id + ".eml").toPath(), Base64.getMimeDecoder().decode(form.get("RawMessage.Data")));
			result = "<SendRawEmailResult><MessageId>" + id + "</MessageId></SendRawEmailResult>";
		} else {
			send(exchange, 400, "text/xml", ("<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>"
					+ action + "</Message></Error></ErrorResponse>").getBytes("UTF-8"));
			return;
		}
		send(exchange, 200, "text/xml", ("<" + action + "Response xmlns='http://ses.amazonaws.com/doc/2010-12-01/'>" + result
				+ "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action
				+ "Response>").getBytes("UTF-8"));
	}

	static Map<String, String> parameters(String encoded) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty())
			for (String pair : encoded.split("&")) {
				String[] nameValue = pair.split("=", 2);
				parameters.put(URLDecoder.decode(nameValue[0], "UTF-8"),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		return parameters;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		WebServicesStandIn standIn = new WebServicesStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				new File(args[2]), new File(args[3]), args.length > 4 ? args[4] : "SIGN_KEY_PLACEHOLDER",
				args.length > 5 ? args[5] : "ENC_KEY_PLACEHOLDER");
		standIn.start();
		System.out.println("Web services stand-in on http port " + standIn.getHttpPort() + ", https port " + standIn.getHttpsPort());
	}
}
