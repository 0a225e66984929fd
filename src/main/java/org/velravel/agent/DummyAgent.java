/*
 * Self-publishing agent whose onMessage ignores every message, including those sent to its own
 * queue.
 */
package org.velravel.agent;

import javax.jms.Message;

import org.apache.log4j.Logger;

public class DummyAgent extends AbstractSelfPublishingAgent {
    
    public static String VERSION = "1.0";
    static Logger logger = Logger.getLogger(DummyAgent.class);


    @Override
    public void onMessage(Message message) {
    }

}
