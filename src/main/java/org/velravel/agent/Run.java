/*
 * Starts an agent from the command line. The first argument is a properties file, used both to
 * configure log4j and as the agent's settings. The second argument is the agent's class name.
 */
package org.velravel.agent;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import javax.jms.JMSException;

import org.apache.log4j.PropertyConfigurator;
import org.velravel.util.Settings;

public class Run {
	public static void main(String[] args) {

		try {

			PropertyConfigurator.configure(args[0]);
			Class<AbstractAgent> c = (Class<AbstractAgent>) Class
					.forName(args[1]);
			final AbstractAgent agent = c.newInstance();

			Properties props = new Properties();
			props.load(new FileReader(new File(args[0])));
			agent.init(Settings.wrapProperties(props));
			// This shutdown hook stops the agent when the JVM shuts down.
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						agent.stop();
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			}));
			agent.start();
		} catch (Throwable e) {
			System.err.println(e);
		}
	}
}
