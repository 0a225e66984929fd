/*
 * Loads every CamelContext bean from the camel.xml Spring configuration on the classpath when the
 * web application starts, stores the bean-name-to-context map as a servlet context attribute, and
 * starts each Camel context. On shutdown it reads that attribute back, stops each context and
 * removes the attribute, so contextDestroyed relies on contextInitialized having stored the map.
 */
package org.velravel.server;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.camel.CamelContext;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RouteManager implements ServletContextListener {
	/**
	 * Context key under which the bean-name-to-CamelContext map is shared between the two
	 * callbacks.
	 */
	private static final String CAMEL_CONTEXTS_ATTR = "com.zalsanex.camel.contexts";
	static Logger logger = Logger.getLogger(RouteManager.class);
	
	@SuppressWarnings("unchecked")
	public void contextInitialized(ServletContextEvent event) {
		logger.info("Starting Camel contexts "+event.getServletContext());
		ServletContext servletContext = event.getServletContext();
		ApplicationContext ac = new ClassPathXmlApplicationContext("camel.xml");
		// Keys are Spring bean names; every CamelContext bean in camel.xml is included.
		Map<String,CamelContext> contexts = ac.getBeansOfType(CamelContext.class);
		
		// Stored before starting, so shutdown also tries to stop contexts that failed to start.
		servletContext.setAttribute(CAMEL_CONTEXTS_ATTR,contexts);
		for(Map.Entry<String,CamelContext> entry : contexts.entrySet()){
			logger.info("Starting Camel context "+entry.getKey());
			try {
				entry.getValue().start();
			}
			catch(Exception e){
				logger.error("FAILED starting context "+entry.getKey());
			}			
		}
	}

	@SuppressWarnings("unchecked")
	public void contextDestroyed(ServletContextEvent event) {
		logger.info("Stopping Camel contexts "+event.getServletContext());
		ServletContext servletContext = event.getServletContext();
		// Unchecked cast of the untyped attribute, hence the suppressed warning on this method.
		Map<String,CamelContext> contexts = (Map<String,CamelContext>) servletContext.getAttribute(CAMEL_CONTEXTS_ATTR);
		for(Map.Entry<String,CamelContext> entry : contexts.entrySet()){
			logger.info("Stopping Camel context "+entry.getKey());
			try {
				entry.getValue().stop();
			}
			catch(Exception e)
			{
				logger.warn("Failed stopping context "+entry.getKey());
			}
		}		
		// Removes the map so no stopped Camel contexts stay referenced by the servlet context.
		servletContext.removeAttribute(CAMEL_CONTEXTS_ATTR);					
	}
}
