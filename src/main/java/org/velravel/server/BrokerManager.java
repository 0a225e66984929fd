/*
 * Runs an embedded ActiveMQ BrokerService for the life of the web application, set up from two
 * context init parameters: an optional store directory and a space-separated list of connector
 * URIs. The broker is stored as a context attribute only after it starts, and contextDestroyed
 * reads it back to stop it. Any setup error is logged and the attribute stays unset, so shutdown
 * then finds null and only removes the attribute.
 */
package org.velravel.server;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;

public class BrokerManager implements ServletContextListener{
	private static final String BROKER_INSTANCE_ATTR = "com.zalsanex.activemq.broker";
	private static final String BROKER_URI_PARAM = "org.apache.activemq.brokerURL";
	private static final String STORE_DATA_DIRECTORY_PARAM = "com.zalsanex.store.dataDirectory";
	static Logger logger = Logger.getLogger(BrokerManager.class);
	public void contextInitialized(ServletContextEvent event) {
		logger.info("Starting ActiveMQ broker for context "+event.getServletContext());
		ServletContext servletContext = event.getServletContext();
		try {
			BrokerService broker = new BrokerService();
			String storeDir = servletContext.getInitParameter(BrokerManager.STORE_DATA_DIRECTORY_PARAM);
			// Without this parameter the broker keeps its own default data directory.
			if(storeDir != null){
				// Broker data goes in an activemq subfolder, e.g. "/srv/store" gives
				// "/srv/store/activemq".
				File brokerDir = new File(storeDir,"activemq");
				broker.setDataDirectoryFile(brokerDir);
			}		
			String[] brokerURIs = servletContext.getInitParameter(BrokerManager.BROKER_URI_PARAM).split("[ ]+");
			for(String brokerURI : brokerURIs)
				broker.addConnector(brokerURI);
			broker.start();
			// Reached only when start succeeded, so a stored broker is always a started one.
			servletContext.setAttribute(BrokerManager.BROKER_INSTANCE_ATTR, broker);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		logger.info("Stopping ActiveMQ broker for context "+event.getServletContext());
		ServletContext servletContext = event.getServletContext();
		BrokerService broker = (BrokerService) servletContext.getAttribute(BROKER_INSTANCE_ATTR);
		// Null when contextInitialized failed or never stored a broker.
		if( broker != null ) {
			try {
				broker.stop();
			} catch (Exception e) {
				logger.error(e);
			}		
		}
		servletContext.removeAttribute(BROKER_INSTANCE_ATTR);		
	}
}
