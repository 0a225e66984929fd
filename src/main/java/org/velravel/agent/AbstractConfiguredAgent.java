/*
 * Agent base that, after the usual connection setup, builds a Configuration from the same Settings
 * for subclasses and turns any failure doing so into AgentInitalizationException.
 */
package org.velravel.agent;

import org.apache.log4j.Logger;
import org.velravel.store.Configuration;
import org.velravel.util.Settings;

public abstract class AbstractConfiguredAgent extends AbstractAgent{

    protected static Logger logger = Logger.getLogger(AbstractConfiguredAgent.class);
    
    Configuration omlConfig;
    
    @Override
    public void init(Settings settings) throws AgentInitalizationException {
        super.init(settings);
        
        try {
            this.omlConfig  = new Configuration(settings);
        } catch (Exception e) {
            logger.error(e);
            throw new AgentInitalizationException(e);
        }

    }

}
