/*
 * Builds signed URLs for a single sign-on service and calls that service over HTTP. The
 * constructor resolves the portal and service URLs and the redirect and token paths from Settings,
 * falling back to defaults, and reads the signing and encryption keys. Every signed parameter set
 * goes through signURL, which adds a hash that sha256 computes from the sorted parameters and the
 * sign key, keyed with the enc key. makeRedirectRequest and makeRelocateGet first fetch a token
 * from the service for the user and the current time, then return a signed redirect URL;
 * checkToken asks the service to validate a token.
 */
package com.zalsanex.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.velravel.util.Misc;
import org.velravel.util.Settings;

/**
 * Utility to help dealing with Single Sign On mechanisms.
 * 
 * Requests to the SSO service are signed with a keyed hash over their parameters.
 */
public class SSOTools {
	
	private static final Logger logger = Logger.getLogger(SSOTools.class);

	Settings conf;
	
	private String signKey;
	private String encKey;

	private URI ssoPortalUrl;
	private URI redirectBack;
	private URI redirectOther;
	private URI ssoServiceUrl;
	private URI checkTokenUrl;
	private URI getTokenUrl;

	public SSOTools(Settings conf) throws URISyntaxException {
		this.conf = conf;
		
		ssoServiceUrl = new URI(conf.getProperty(
				"com.109lab.sso.service.url", "http://sso-portal.example"));
		ssoPortalUrl = new URI(conf.getProperty("com.109lab.sso.portal.url",
				"http://sso-portal.example"));
		redirectBack = URIUtils.resolve(
				ssoPortalUrl,
				conf.getProperty("com.109lab.sso.redirect.external",
						"/authssotoken/redirect/external"));
		redirectOther = URIUtils.resolve(
				ssoPortalUrl,
				conf.getProperty("com.109lab.sso.redirect.internal",
						"/authssotoken/redirect/internal"));
		checkTokenUrl = URIUtils
				.resolve(ssoServiceUrl, conf.getProperty(
						"com.109lab.sso.token.check", "/authssotoken/token/check"));
		getTokenUrl = URIUtils.resolve(ssoServiceUrl, conf.getProperty(
				"com.109lab.sso.token.get", "/authssotoken/token/get"));
		
		// Both keys feed sha256: signKey is appended to the hashed text and encKey is the HMAC
		// key.
		signKey  = conf.getProperty("com.109lab.external.sso.sign-key", "SIGN_KEY_PLACEHOLDER");
		encKey = conf.getProperty("com.109lab.external.sso.enc-key", "ENC_KEY_PLACEHOLDER");

	}
	
	public URI makeRedirectRequest(String path, String user) throws IOException, URISyntaxException {
		
		String time = getTime();
		// This makes a network call before any URL is built, so the method can fail with
		// IOException; the token and the time it was requested for travel together in the signed
		// query.
		String token = getRemoteToken(user, time);
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("user", user);
		params.put("token", token);
		params.put("time", time);
		params.put("url", path);

		return signURL(redirectOther, params);
	}
	
	private URI signURL(URI baseURL, HashMap<String, String> params) throws URISyntaxException {

		// The hash is computed before its own entry is added, so hash is not part of its input;
		// the caller's map is changed in place and gains the hash entry.
		String hash = sha256(params);
		params.put("hash", hash);

		List<NameValuePair> pList = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pList.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}

		// Query order follows HashMap iteration and is not fixed; only the hash depends on sorted
		// keys.
		String signedQuery = URLEncodedUtils.format(pList,
				"UTF-8");

		// Scheme, host, port, path and fragment come from baseURL, while any query it already had
		// is replaced by the signed one.
		return URIUtils.createURI(baseURL.getScheme(), baseURL.getHost(),
				baseURL.getPort(), baseURL.getPath(), signedQuery,
				baseURL.getFragment());

	}

	public String getRemoteToken(String user, String time) throws IOException,
			URISyntaxException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", user);
		params.put("time", time);
		URI method = signURL(getTokenUrl, params);

		logger.info("Requesting token with: " + method.toASCIIString());

		// A new client is made per call, and its connection manager is shut down on both status
		// branches once the outcome is known.
		HttpClient client = new DefaultHttpClient();

		HttpResponse response = client.execute(new HttpGet(method));

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

			StringWriter writer = new StringWriter();
			IOUtils.copy(response.getEntity().getContent(), writer);
			// The whole response body, as text, is returned as the token.
			String content = writer.toString();
			client.getConnectionManager().shutdown();

			return content;
		} else {
			client.getConnectionManager().shutdown();
			// A status other than 200 becomes an IOException carrying the status line.
			throw new IOException(response.getStatusLine().toString());
		}
	}

	public String sha256(Map<String, String> tokenParams, String[] keys) {
		// Sorting makes the hash independent of map order, and the caller's array is sorted in
		// place. For user=u and time=t, the hashed text is timetuseru, then key, then signKey; a
		// key missing from the map contributes the text null.
		Arrays.sort(keys);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < keys.length; i++) {
			buffer.append(keys[i]);
			buffer.append(tokenParams.get(keys[i]));
		}
		
		buffer.append("key");
		buffer.append(signKey); 
		
		try {
			// An InvalidKeyException is rethrown unchecked, so callers need not declare it.
			return Misc.hmac_sha256(buffer.toString(), encKey);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Hashes over every key currently in the map.
	 */
	public String sha256(Map<String, String> tokenParams) {
		Set<String> keySet = tokenParams.keySet();
		String[] keys = keySet.toArray(new String[keySet.size()]);
		return sha256(tokenParams, keys);
	}


	/**
	 * The entries become HttpClient settings on the method, not query parameters of its URL.
	 */
	static void transferParameters(HttpGet method, HashMap<String, String> parameters) throws MalformedURLException {

		BasicHttpParams params = new BasicHttpParams();
		for (Map.Entry<String, String> entry: parameters.entrySet()) {
			params.setParameter(entry.getKey(), entry.getValue());
		}
		method.setParams(params);

	}

	public InputStream checkToken(String user, String token, String time) throws URISyntaxException {

		// Stays null unless the service answers 200, so a non-200 status and an I/O failure both
		// produce null, and callers must check for it.
		InputStream result = null;

		HashMap<String, String> params = new HashMap<String,String>();
		params.put("user", user);
		params.put("token", token);
		params.put("time", time);

		URI signedCheck = signURL(checkTokenUrl, params);

		logger.info("Checking token with " + checkTokenUrl);

		try {

			HttpGet method = new HttpGet(signedCheck); 
			HttpClient client = new DefaultHttpClient();

			HttpResponse resp = client.execute(method);
			HttpEntity content = resp.getEntity();
			StatusLine status = resp.getStatusLine();

			if(status.getStatusCode() != HttpStatus.SC_OK) {

				logger.warn("Token check failed (" + checkTokenUrl + ") : " + status);

			} else {

				// This stream reads from the live connection, which stays open until the caller
				// consumes or closes it.
				result = content.getContent();

			}

		} catch (MalformedURLException e) {

			logger.error(e);

		} catch (IOException e) {

			logger.error(e);

		}

		return result;
	}

	public URI makeAuthRequestURI(URI backurl) throws IOException {

		try {
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("url", backurl.toString()));

			String queryString = URLEncodedUtils.format(qparams, "UTF-8");

			URI authReqURI = URIUtils.createURI(
					redirectBack.getScheme(),
					redirectBack.getHost(), 
					redirectBack.getPort(), 
					redirectBack.getPath(), 
					queryString, 
					"");

			return authReqURI;
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}

	}

	public URI makeRelocateGet(String user, String targetPath) throws IOException,
			URISyntaxException {
		// Builds the same four parameters as makeRedirectRequest; since they go into a HashMap,
		// insertion order changes neither the hash nor the query.
		String time = getTime();
		String token 	= getRemoteToken(user, time);

		HashMap<String,String> params = new HashMap<String, String>();

		params.put("time", time);
		params.put("token", token);
		params.put("user", user);
		params.put("url", targetPath);

		return signURL(redirectOther, params);
	}
	
	public String getTime() {
		// Whole seconds since the epoch as a decimal string, truncated rather than rounded, so
		// 12345678 ms becomes "12345".
		return Long.toString(System.currentTimeMillis() / 1000);
	}
}
