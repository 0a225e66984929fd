/*
 * Abstract base for remote resource backends, with static factories that choose a subclass from a
 * prefix string. The callers in this code always initialise a service with settings before
 * connecting it, and connect it before reading from it. A connection needs an access token, an
 * access secret and an authorization id. These come as arguments, from an authorization XML
 * object, or from a store record located through a URI. getStream runs that whole path and returns
 * one resource's stream.
 */
package com.zalsanex.connect;

import com.zalsanex.client.StoreClient;
import com.zalsanex.connect.dropbox.DropBoxService;
import com.zalsanex.connect.facebook.FacebookService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.velravel.ns.NamespaceHelper;
import org.velravel.store.StoreException;
import org.velravel.util.ResourceNotFoundException;
import org.velravel.util.Settings;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Element;

public abstract class ResourceService {
	
	/**
	 * Shared by every lookup here so that the "authorization" prefix in the XPath expressions
	 * resolves.
	 */
	static NamespaceHelper nh = new NamespaceHelper() {
		
		{
			associate("authorization", "http://109lab.com/ns/categories/security/authorization");
		}
	};

	abstract public void init(Settings settings) throws IOException, ResourceNotFoundException;
	abstract public void connect(String accessToken, String accessSecret, String authorizationId);
	abstract public void disconnect();
	abstract public boolean ping();

	abstract public String getPrefix();
	abstract public XMLObject listDirectory(String directory) throws IOException;
	abstract public InputStream getResourceStream(String path) throws IOException;
	
	abstract public String buildRequestTokenURL(Settings settings, String callbackUrl) throws IOException, UnauthorizedException;

	/**
	 * Matches the prefix exactly; a null or unrecognised prefix matches neither branch and ends in
	 * UnknownService.
	 */
	public static ResourceService getService(Settings settings, String prefix) throws IOException, UnknownService, ResourceNotFoundException {

		ResourceService service = null;
		if(DropBoxService.SERVICE_PREFIX.equals(prefix)) {
			service = new DropBoxService();
		} else if(FacebookService.SERVICE_PREFIX.equals(prefix)) {
			service = new FacebookService();
		}

		if(service != null) {
			// init runs before the instance is returned, so callers always receive an initialised
			// service.
			service.init(settings);
			return service; 
		} else {
			throw new UnknownService(prefix);
		}
	}

	public static ResourceService getService(Settings settings, XMLObject authXML) throws IOException, UnknownService, ResourceNotFoundException {
		String service = authXML.findValue(nh, "//oml:object/@authorization:service");
		return getService(settings, service);
	}

	public void connect(XMLObject authXML) throws XMLException {
		String authorization = authXML.findValue(nh, "//oml:object/@oml:store-id");
		
		Element elem = authXML.findFirstElement(nh, "//oml:object/authorization:token");
		
		// With no token element the method returns without connecting and raises no error.
		if(elem != null) {
			String accessToken = elem.getAttributeNS("http://109lab.com/ns/categories/security/authorization", "accessToken");
			String accessSecret = elem.getAttributeNS("http://109lab.com/ns/categories/security/authorization", "accessSecret");
			
			connect(accessToken, accessSecret, authorization);
		}
	}
	
	public static InputStream getStream(Settings settings, String collection, String location, StoreClient client) throws URISyntaxException, IOException, UnknownService, StoreException, ResourceNotFoundException {
		URI uri = new URI(location);
	
		String servicePrefix = "com.zalsanex.connect." + uri.getScheme();
		String authorization = uri.getAuthority();
		
		// The service is resolved before the store is queried, so an unknown scheme fails without
		// calling the client.
		ResourceService service = getService(settings, servicePrefix);
		
		XMLObject xml = client.getObject(authorization, "http://109lab.com/ns/categories/security/authorization", collection);
		
		String accessToken = xml.findValue(nh, "//oml:object/authorization:token/@authorization:accessToken");
		String accessSecret = xml.findValue(nh, "//oml:object/authorization:token/@authorization:accessSecret");
		
		service.connect(accessToken, accessSecret, authorization);
		
		return service.getResourceStream(uri.getPath());
	}
}
