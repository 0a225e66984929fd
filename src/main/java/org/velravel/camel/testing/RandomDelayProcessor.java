package org.velravel.camel.testing;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Insert a delay of random length around approxdelay plus or minus 15%
 */
public class RandomDelayProcessor implements Processor {

	/**
	 * Define how much time approximatively wait
	 */
	long approxDelay = 2000;
	
	public void process(Exchange exchange) throws Exception {
		double delta = ((Math.random()-.5) * .3) * approxDelay;
		long randDelay = approxDelay + Math.round(delta);
		Thread.sleep(randDelay);
	}

}
