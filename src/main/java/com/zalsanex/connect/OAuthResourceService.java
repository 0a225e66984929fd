/*
 * Base for resource services reached through OAuth 1.0a, built on the signpost library and Apache
 * HttpClient. init must run first: it loads the consumer key and secret for the subclass's service
 * prefix from a properties resource, then creates the consumer, a provider from the subclass's
 * three endpoints, and one shared HTTP client. After init, either buildRequestTokenURL followed by
 * extractToken obtains a fresh access token, or connect installs a stored one. Signed GET requests
 * built by the subclass's make methods then go out through execute, get, loadThumbnail or ping.
 * disconnect drops the consumer and the client, so calls that use them need init to run again.
 */
package com.zalsanex.connect;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.http.HttpParameters;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.velravel.util.Misc;
import org.velravel.util.ResourceNotFoundException;
import org.velravel.util.Settings;

public abstract class OAuthResourceService extends ResourceService {

	private static Logger logger = Logger.getLogger(OAuthResourceService.class);

	String consumerKey;
	String consumerSecret;
	String uid;
	/**
	 * These two fields are only ever cleared, by disconnect; the live token and secret are held by
	 * the consumer, which getAccessToken and getAccessSecret read.
	 */
	String accessToken;
	String accessSecret;
	String authorizationId;
	
	HttpClient httpClient;
	OAuthConsumer consumer;
	OAuthProvider provider;

	private String servicePrefix;

	abstract public String getServicePrefix();

	public String getAuthorizationId() {
		return authorizationId;
	}

	public void init() throws IOException, ResourceNotFoundException {

		// The prefix selects the property keys, so a prefix of svc reads svc.consumerKey and
		// svc.consumerSecret.
		servicePrefix = getServicePrefix();

		// Read properties for the given service name
		Properties props = new Properties();

		InputStream is = Misc.getResourceStream("externalCredentials.properties");

		try {
			props.load(is);
		} finally {
			// Closes the stream even when load throws.
			is.close();
		}

		// A key absent from the file yields null here.
		consumerKey = props.getProperty(servicePrefix + ".consumerKey");
		consumerSecret = props.getProperty(servicePrefix + ".consumerSecret");

		consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);

		String requestTokenEndpoint = getRequestTokenEndpoint();
		String accessTokenEndpoint = getAccessTokenEndpoint();
		String authorizeWebsiteUrl = getAuthorizeWebsite();

		provider = new DefaultOAuthProvider(requestTokenEndpoint,
				accessTokenEndpoint, authorizeWebsiteUrl);

		httpClient = new DefaultHttpClient();
	}

	@Override
	public void connect(String accessToken, String accessSecret, String authorizationId) {
		this.authorizationId = authorizationId;
		// Setting the token and secret on the consumer makes every later sign call use them.
		consumer.setTokenWithSecret(accessToken, accessSecret);
	}

	@Override
	public void disconnect() {
		accessSecret = null;
		accessToken = null;
		consumer = null;
		httpClient = null;
	}
	
	/**
	 * Signs the request with the consumer's current token and sends it with the shared client;
	 * signing and protocol failures are all rethrown as IOException, so callers catch one type.
	 */
	protected HttpResponse execute(HttpGet request) throws IOException {
		try {
			consumer.sign(request);
			return httpClient.execute(request);
		} catch (ClientProtocolException e) {
			throw new IOException(e);
		} catch (OAuthMessageSignerException e) {
			throw new IOException(e);
		} catch (OAuthExpectationFailedException e) {
			throw new IOException(e);
		} catch (OAuthCommunicationException e) {
			throw new IOException(e);
		}
	}

	/** The content of a signed request's response, which must be OK */
	protected InputStream get(HttpGet request) throws IOException {
		HttpResponse response = execute(request);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// releases the client's connection for the next request
			EntityUtils.consume(response.getEntity());
			throw new IOException(getPrefix() + " refused " + request.getURI() + ": " + response.getStatusLine());
		}
		// The connection stays in use until the caller reads the returned stream to the end or
		// closes it.
		return response.getEntity().getContent();
	}

	public InputStream loadThumbnail(String resourceId) throws IOException {

		try {
			// Signs and sends directly rather than going through get, so the body is returned
			// whatever the status code.
			HttpGet request = makeThumbnailRequest(resourceId);
			consumer.sign(request);
			HttpResponse response = httpClient.execute(request);
			return response.getEntity().getContent();

		} catch (OAuthCommunicationException e) {
			throw new IOException(e);
		} catch (OAuthMessageSignerException e) {
			throw new IOException(e);
		} catch (OAuthExpectationFailedException e) {
			throw new IOException(e);
		}
	}
	

	@Override
	public String buildRequestTokenURL(Settings settings, String callbackUrl) throws IOException, UnauthorizedException{
 		
		try {
			// The provider obtains a request token, stores it in the consumer, and returns the URL
			// where the user authorizes it; callbackUrl is where the user is sent afterwards.
			return provider.retrieveRequestToken(consumer, callbackUrl);
		} catch (OAuthCommunicationException e) {
			logger.error(e);
			throw new IOException(e);
		} catch (OAuthMessageSignerException e) {
			logger.error(e);
			throw new IOException(e);
		} catch (OAuthExpectationFailedException e) {
			logger.error(e);
			throw new IOException(e);
		} catch (OAuthNotAuthorizedException e) {
			logger.error(e);
			throw new UnauthorizedException(e);
		}
	}
	
	public void extractToken(HttpServletRequest httpRequest) throws IOException, UnauthorizedException {
		
		try {
			HttpParameters params = new HttpParameters();
			consumer.setAdditionalParameters(params);
			// The uid request parameter is passed as the verifier for the request token held in
			// the consumer; on success the consumer holds the access token and secret, which the
			// two getters below then return.
			String token = httpRequest.getParameter("uid");
			provider.retrieveAccessToken(consumer, token);
		} catch (OAuthMessageSignerException e) {
			throw new IOException(e);
		} catch (OAuthNotAuthorizedException e) {
			throw new UnauthorizedException(e);
		} catch (OAuthExpectationFailedException e) {
			throw new IOException(e);
		} catch (OAuthCommunicationException e) {
			throw new IOException(e);
		}
	}

	public String getAccessToken() {
		return consumer.getToken();
	}

	public String getAccessSecret() {
		return consumer.getTokenSecret();
	}
	
	@Override
	public boolean ping() {
		try {
			HttpGet request = makePingRequest();
			consumer.sign(request); 
			HttpResponse response = httpClient.execute(request);
			
			// Any exception, including one from a consumer or client cleared by disconnect, is
			// logged and turned into false, so ping never throws an Exception.
			boolean ok = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			EntityUtils.consume(response.getEntity()); // frees the client's connection
			
			if(!ok) {
				logger.info("Error pinging on authorization:" + response.getStatusLine().toString());
			}
			
			return ok;
			
		} catch (Exception e) {

			logger.info(e);
			
			return false;
		}
		
		
	}
	
	/**
	 * Subclasses supply the three OAuth endpoints that init reads and the unsigned GET requests
	 * for listing, loading, thumbnails and ping, which this class signs before sending.
	 */
	abstract public String getAuthorizeWebsite();
	abstract public String getAccessTokenEndpoint();
	abstract public String getRequestTokenEndpoint();
	abstract public HttpGet makeListRequest(String directory);
	abstract public HttpGet makeResourceLoadRequest(String resourceId);
	abstract public HttpGet makeThumbnailRequest(String resourceId);
	abstract public HttpGet makePingRequest();

}
