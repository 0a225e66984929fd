/*
 * Acts as a servlet context listener that builds agent instances from a configuration property,
 * initializes them with retries on connection failures, and starts and stops them with the web
 * application. contextInitialized wraps the servlet context as settings, derives the agent list,
 * runs init, registers the manager as a context attribute, then calls start; contextDestroyed
 * calls stop. Agents can also be supplied through setAgents or setAgentSpec followed by
 * initAndStart, with setConfiguration providing the settings that init passes to the store backend
 * and to each agent.
 */
package org.velravel.server;

import java.net.ConnectException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.velravel.agent.AbstractAgent;
import org.velravel.agent.AgentInitalizationException;
import org.velravel.store.Configuration;
import org.velravel.store.ConfigurationException;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.util.Settings;

public class AgentManager implements ServletContextListener{

	private static final int connWaitTime = 2; //in seconds
	List<AbstractAgent> agents;
	private Settings settings;
	static Logger logger = Logger.getLogger(AgentManager.class);
	public void setConfiguration(Settings settings) {
		this.settings = settings;
	}
	public void setAgents(List<AbstractAgent> agents){
		this.agents = agents;
	}
	public void setAgentSpec(List<String> agentSpec){
		processAgentSpec(agentSpec.toArray(new String[agentSpec.size()]));
	}
	
	public void initAndStart() throws Exception{
		init();
		start();
	}
	
	public void init()
	{
		try {
			StoreCollectionBackend.configure(new Configuration(settings));	
			int connectionFailures = 0;
			boolean agentsInitialized = false;
			try {
				// There are at most four attempts: each ConnectException increments the counter
				// and sleeps two seconds, and the loop ends once the count passes three. An
				// interrupt during the sleep ends retrying with only a warning. Agents initialized
				// before the failing one are initialized again on the next pass.
				while(!agentsInitialized && connectionFailures <= 3) {
					try{
						initAgents();
						agentsInitialized = true;
					} catch(ConnectException e){
						connectionFailures++;
						logger.warn("Caught connection failure number "+connectionFailures+" sleeping "+connWaitTime+" seconds");
						logger.debug(e);
						Thread.sleep(connWaitTime*1000L);						
					}
				}
			} catch(InterruptedException e){
				logger.warn("Interrupted when waiting for connection");
			}
		} catch (StoreException e) {
			logger.error(e);
		} catch (ConfigurationException e) {
			logger.error(e);
		}
	}

	void determineAgentsFromSettings() {
		String listAgents = settings.getProperty("com.zalsanex.runtime.agents");
		if(listAgents != null){
			String[] agentSpecList=listAgents.split("[ ]+");
			processAgentSpec(agentSpecList);
		}
	}
	
	/**
	 * Replaces any existing agent list. Each spec is a class name with an optional colon and
	 * count: "x.Y:2" creates two instances named x.Y1 and x.Y2, while a bare name creates one
	 * instance with suffix 1. Classes that cannot be loaded or instantiated are reported and
	 * skipped, so the list may be shorter than requested.
	 */
	void processAgentSpec(String[] agentSpecList){
		agents = new LinkedList<AbstractAgent>();
		for(String agentSpec: agentSpecList){
			int agentCount = 1;
			int colonIndex = agentSpec.indexOf(':');
			String agentClass;
			if( colonIndex < 0 ){
				agentClass = agentSpec;
			}
			else{
				agentClass = agentSpec.substring(0,colonIndex);
				agentCount = Integer.parseInt(agentSpec.substring(colonIndex+1));
			}
			for(int i=1; i<=agentCount; i++){				
				try {
					AbstractAgent agent = (AbstractAgent) Class.forName(agentClass).newInstance();
					String agentName = agentClass+i;
	                agent.setName(agentName);	
					agents.add(agent);
				} 
				catch (InstantiationException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
				}
			}
		}	
	}
	
	void initAgents() throws ConnectException {
		if( agents == null )
			return;
		for(Iterator<AbstractAgent> entries = agents.iterator(); entries.hasNext(); ){
			AbstractAgent agentEntry = entries.next();
			try{
				agentEntry.init(settings);
			} catch(AgentInitalizationException e) {
				Throwable cause = e.getCause();
				Throwable causeOfcause = cause != null ? cause.getCause() : null;
				// Only a ConnectException found two causes deep is treated as transient;
				// rethrowing it aborts this pass so init can wait and retry.
				if( causeOfcause != null && causeOfcause instanceof ConnectException ) 
					throw (ConnectException) causeOfcause;
				else { //if cannot be fixed by waiting and retrying
					e.printStackTrace();
					// Removing through the iterator keeps the iteration valid and keeps the agent
					// out of start and stop.
					entries.remove(); // not to be started
				}
			}
		}
	}
	
	public void start() throws Exception{
		// An exception from one agent's start ends the loop, so later agents are left unstarted.
		if( agents != null )
			for(AbstractAgent agent : agents){
				logger.warn("Starting "+agent.getName()+"...");
				agent.start();
				logger.warn("..."+agent.getName()+" started.");			
			}
	}
	
	public void stop() throws Exception{
		if( agents != null )
			for(AbstractAgent agent : agents){
				logger.warn("Stopping"+agent.getName()+"...");
				agent.stop();
				logger.warn("..."+agent.getName()+" stopped.");	
			}
	}
	
	public AbstractAgent[] getAgents(){
		AbstractAgent[] agentList = new AbstractAgent[agents.size()];
		agents.toArray(agentList);
		return agentList;
	}
	public void contextInitialized(ServletContextEvent contextEvent) {
		logger.info("Starting AGENTS for the context "+contextEvent.getServletContext());	
		setConfiguration(Settings.wrapServletContext(contextEvent.getServletContext()));
		determineAgentsFromSettings();
		init();
		// This is published before start, so the manager is reachable under its canonical class
		// name even if starting an agent fails.
		contextEvent.getServletContext().setAttribute(AgentManager.class.getCanonicalName(), this);
		try {
			start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void contextDestroyed(ServletContextEvent contextEvent) {
		logger.info("Stopping AGENTS for the context "+contextEvent.getServletContext());
		try {
			stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
