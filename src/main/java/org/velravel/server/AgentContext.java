/*
 * Loads every AbstractAgent bean from the agents.xml Spring configuration on the classpath when
 * the web application starts, stores the bean-name-to-agent map as a servlet context attribute,
 * and starts each agent in turn. On shutdown it reads that same attribute back, stops each agent
 * and removes the attribute, so contextDestroyed depends on contextInitialized having stored the
 * map first.
 */
package org.velravel.server;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.velravel.agent.AbstractAgent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AgentContext implements ServletContextListener {
	/**
	 * Servlet context key shared by both callbacks; it holds the map returned by getBeansOfType.
	 */
	private static final String AGENT_CONTEXTS_ATTR = "com.zalsanex.contexts.agents";
	static Logger logger = Logger.getLogger(AgentContext.class);
	@SuppressWarnings("unchecked")
	public void contextInitialized(ServletContextEvent event) {
		logger.info("Starting agents from spring context "+event.getServletContext());
		ServletContext servletContext = event.getServletContext();
		ApplicationContext ac = new ClassPathXmlApplicationContext("agents.xml");
		// Keys are Spring bean names and values include beans of any AbstractAgent subclass.
		Map<String,AbstractAgent> contexts = ac.getBeansOfType(AbstractAgent.class);
		
		// Stored before any start call, so shutdown also tries to stop agents whose start failed.
		servletContext.setAttribute(AgentContext.AGENT_CONTEXTS_ATTR,contexts);
		for(Map.Entry<String,AbstractAgent> entry : contexts.entrySet()){
			logger.info("Starting agent "+entry.getKey());
			try {
				entry.getValue().start();
			}
			catch(Exception e){
				logger.error("FAILED starting agent "+entry.getKey());
			}			
		}
	}

	@SuppressWarnings("unchecked")
	public void contextDestroyed(ServletContextEvent event) {
		logger.info("Stopping agent  from spring contexts "+event.getServletContext());
		ServletContext servletContext = event.getServletContext();
		// The attribute is untyped, so this cast is unchecked, which is why the method suppresses
		// that warning.
		Map<String,AbstractAgent> contexts = (Map<String,AbstractAgent>) servletContext.getAttribute(AGENT_CONTEXTS_ATTR);
		for(Map.Entry<String,AbstractAgent> entry : contexts.entrySet()){
			logger.info("Stopping agent "+entry.getKey());
			try {
				entry.getValue().stop();
			}
			catch(Exception e)
			{
				logger.warn("Failed stopping agent "+entry.getKey());
			}			
		}		
		// Clears the map so the context keeps no references to stopped agents.
		servletContext.removeAttribute(AGENT_CONTEXTS_ATTR);		
	}

}
