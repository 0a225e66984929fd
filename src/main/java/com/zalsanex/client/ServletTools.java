/*
 * Copies the String values of an HTTP session, the request's attributes and its request parameters
 * into a single name/value target, either as string properties on a JMS message or as entries in a
 * new map. Both methods read the three sources in the same order: session attributes, then request
 * attributes, then parameters. Later attributes overwrite earlier ones of the same name, while a
 * parameter is only added when its name is still free. Non-String attribute values are logged at
 * debug level and skipped.
 */
package com.zalsanex.client;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ServletTools {
	public static Logger logger = Logger.getLogger(ServletTools.class);
	
	/**
	 * Uses the request to enrich a JMS message
	 * 
	 * Gets all (String) values from the session- request- attributes and request-parameters and adds them
	 * as properties to the JMS message
	 * 
	 * @param wrappedMessage
	 * @param httpRequest
	 * @throws JMSException
	 */
    public static void contextualizeMessage(Message wrappedMessage, HttpServletRequest httpRequest) throws JMSException {
        // getSession() with no argument returns the current session or creates one, so calling
        // this always leaves the request with a session.
        HttpSession userSession = httpRequest.getSession();
        Enumeration<String> sessionAttributes = userSession.getAttributeNames();
        while (sessionAttributes.hasMoreElements()) {
            String name = sessionAttributes.nextElement();
            Object value = userSession.getAttribute(name);
            if (value instanceof String) {
                logger.debug("Transfering session.attribute[" + name + "] = '"+value+"'");
                wrappedMessage.setStringProperty(name, (String) value);
            } else {
                logger.debug("Skipping session.attribute[" + name + "] = '"+value+"'");
            }
        }
        // Request attributes are copied after session attributes, and setStringProperty replaces
        // an existing value. With session attribute lang="en" and request attribute lang="de", the
        // message ends up with lang="de".
        Enumeration<String> requestAttributes = httpRequest.getAttributeNames();
        while (requestAttributes.hasMoreElements()) {
            String name = requestAttributes.nextElement();
            Object value = httpRequest.getAttribute(name);
            if (value instanceof String) {
                logger.debug("Transfering request.attribute[" + name + "] = '"+value+"'");
                wrappedMessage.setStringProperty(name, (String) value);
            } else {
                logger.debug("Skipping request.attribute[" + name + "] = '"+value+"'");
            }
        }        
        // Any JMSException thrown by setStringProperty above propagates at once, leaving the
        // message with only the properties set so far.
        Map<String,String[]> parameters = httpRequest.getParameterMap();
        for (Entry<String,String[]> entry : parameters.entrySet()) {
        	String name = entry.getKey();
        	String[] values = entry.getValue();
        	// a parameter does not override the session's and request's own attributes
        	if (values.length > 0 && !wrappedMessage.propertyExists(name)) {
            	logger.debug("Transfering request.parameter[" + name + "] = '"+values[0]+"'");
        		wrappedMessage.setStringProperty(name, values[0]);        		
        	}
        }
    }
    
    /**
     * Builds a new map from the same three sources and with the same precedence as
     * contextualizeMessage, without touching any JMS message. For example, session lang="en",
     * request attribute lang="de" and parameter lang=fr give lang="de", and a parameter-only name
     * keeps its first value.
     */
    public static Map<String,Object> request2Headers(HttpServletRequest httpRequest) {
        Map<String,Object> headers = new HashMap<String, Object>();
        HttpSession userSession = httpRequest.getSession();
        Enumeration<String> sessionAttributes = userSession.getAttributeNames();
        while (sessionAttributes.hasMoreElements()) {
            String name = sessionAttributes.nextElement();
            Object value = userSession.getAttribute(name);
            if (value instanceof String) {
                logger.debug("Transfering session.attribute[" + name + "] = '"+value+"'");
                headers.put(name, value);
            } else {
                logger.debug("Skipping session.attribute[" + name + "] = '"+value+"'");
            }
        }
        Enumeration<String> requestAttributes = httpRequest.getAttributeNames();
        while (requestAttributes.hasMoreElements()) {
            String name = requestAttributes.nextElement();
            Object value = httpRequest.getAttribute(name);
            if (value instanceof String) {
                logger.debug("Transfering request.attribute[" + name + "] = '"+value+"'");
                headers.put(name, value);
            } else {
                logger.debug("Skipping request.attribute[" + name + "] = '"+value+"'");
            }
        }        
        Map<String,String[]> parameters = httpRequest.getParameterMap();
        for (Entry<String,String[]> entry : parameters.entrySet()) {
        	String name = entry.getKey();
        	String[] values = entry.getValue();
        	if (values.length > 0 && !headers.containsKey(name)) {
            	logger.debug("Transfering request.parameter[" + name + "] = '"+values[0]+"'");
        		headers.put(name, values[0]);        		
        	}
        }    	
        return headers;
    }
}
