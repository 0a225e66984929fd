/*
 * Starts the broker, Camel and agent listeners in the order web.xml lists them, against a proxy
 * servlet context filled from that web.xml. It checks that each one started and that an agent
 * answers a request over the broker. It then checks that destroying the listeners in reverse order
 * stops the broker and Camel. The proxy's attribute map is the state the listeners share, and the
 * test reads the broker, the Camel contexts and the agent manager back from it.
 */
package org.velravel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.camel.CamelContext;
import org.apache.camel.ServiceStatus;
import org.junit.Test;
import org.velravel.messages.Publisher;
import org.velravel.store.StoreBackendFactory;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The listeners of web.xml, in its order and with its parameters, start and stop the broker, the Camel
 * context and the agents.
 */
public class ListenersTest {

	/** A servlet context holding the context parameters of the built web.xml, and the extra name, value pairs */
	public static ServletContext servletContext(File webXml, String... extra) throws Exception {
		// Extra pairs go in first, so a web.xml context-param with the same name replaces them.
		final Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < extra.length; i += 2)
			params.put(extra[i], extra[i + 1]);
		final Map<String, Object> attributes = new HashMap<String, Object>();
		Document doc = XMLHelper.parse(webXml);
		NodeList nl = doc.getElementsByTagNameNS("*", "context-param");
		for (int i = 0; i < nl.getLength(); i++) {
			Element param = (Element) nl.item(i);
			// Takes the first param-name and param-value of each context-param, trimmed, in any
			// namespace.
			params.put(param.getElementsByTagNameNS("*", "param-name").item(0).getTextContent().trim(),
					param.getElementsByTagNameNS("*", "param-value").item(0).getTextContent().trim());
		}
		return (ServletContext) Proxy.newProxyInstance(ListenersTest.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, new InvocationHandler() {
					// Handles only these calls, chosen by method name; every other method returns
					// null, except toString.
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getInitParameter"))
							return params.get(args[0]);
						if (name.equals("getRealPath"))
							return new File("src/main/webapp", (String) args[0]).getAbsolutePath();
						if (name.equals("setAttribute"))
							return attributes.put((String) args[0], args[1]);
						if (name.equals("getAttribute"))
							return attributes.get(args[0]);
						if (name.equals("removeAttribute"))
							return attributes.remove(args[0]);
						return name.equals("toString") ? "test context" : null;
					}
				});
	}

	@Test
	@SuppressWarnings("unchecked")
	public void webXmlListenersStartAndStopEverything() throws Exception {
		// Reads the web.xml from the build output, not from the source tree.
		File webXml = new File("target/webxml/web.xml");
		ServletContext context = servletContext(webXml);
		ServletContextEvent event = new ServletContextEvent(context);
		ServletContextListener[] listeners = { new BrokerManager(), new RouteManager(), new AgentManager() };
		NodeList classes = XMLHelper.parse(webXml).getElementsByTagNameNS("*", "listener-class");
		// Checks that the first three listener-class entries name these classes in this order, so
		// the startup order used here is the one web.xml declares.
		for (int i = 0; i < listeners.length; i++)
			assertEquals(listeners[i].getClass().getName(), classes.item(i).getTextContent().trim());
		try {
			for (ServletContextListener listener : listeners)
				listener.contextInitialized(event);
			BrokerService broker = (BrokerService) context.getAttribute("com.zalsanex.activemq.broker");
			assertTrue(broker.isStarted());
			Map<String, CamelContext> camel = (Map<String, CamelContext>) context.getAttribute("com.zalsanex.camel.contexts");
			assertEquals(ServiceStatus.Started, camel.get("camel").getStatus());
			AgentManager agents = (AgentManager) context.getAttribute(AgentManager.class.getCanonicalName());
			assertEquals(11, agents.getAgents().length);

			// a client of the broker gets a reply from an agent
			Connection connection = new ActiveMQConnectionFactory(context.getInitParameter("org.apache.activemq.brokerURL"))
					.createConnection();
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Message request = session.createMessage();
			request.setStringProperty("username", "listeners");
			// sendWithReply waits for the reply to the frontend.account.create request. A true
			// status shows that an agent handled it over the broker URL taken from the context
			// parameters.
			assertTrue(new Publisher(session, "frontend.account.create").sendWithReply(request).getBooleanProperty("status"));
			connection.close();

			// Listeners are destroyed in reverse of startup, so the broker, which started first,
			// stops last.
			for (int i = listeners.length - 1; i >= 0; i--)
				listeners[i].contextDestroyed(event);
			assertTrue(broker.isStopped());
			assertEquals(ServiceStatus.Stopped, camel.get("camel").getStatus());
		} finally {
			// The store factory is reached through a static accessor, so it is destroyed here even
			// when an assertion fails.
			if (StoreBackendFactory.getFactory() != null)
				StoreBackendFactory.getFactory().destroy();
		}
	}
}
