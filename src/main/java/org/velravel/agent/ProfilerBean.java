/*
 * Times a message route with a StopWatch carried in a message header. start creates and starts the
 * watch. Each process call records a step named by the exchange's unit-of-work id. end stops the
 * watch and logs its statistics.
 */
package org.velravel.agent;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.velravel.util.StopWatch;

public class ProfilerBean implements Processor {

	Logger logger = Logger.getLogger(ProfilerBean.class);

	@Override
	public void process(Exchange exchange) throws Exception {

		Message input = exchange.getIn();
		Message output = exchange.getOut();

		Object stopwatch = input
				.getHeader("com.109lab.profiler.data");
		if (stopwatch != null && stopwatch instanceof StopWatch) {
			StopWatch realStopWatch = (StopWatch) stopwatch;
			realStopWatch.step(exchange.getUnitOfWork().getId());
		} else {
			logger.info("Skipping profiling since no stop watch defined");

		}

		// Copying the input to the output keeps the body and headers, including the stop watch,
		// moving along the route.
		output.copyFrom(input);
	}

	public void start(Exchange exchange) {

		Message input = exchange.getIn();
		Message output = exchange.getOut();

		StopWatch stopwatch = new StopWatch();

		stopwatch.start();

		output.copyFrom(input);
		output.setHeader("com.109lab.profiler.data", stopwatch);

	}

	public void end(Exchange exchange) {
		Message input = exchange.getIn();
		Message output = exchange.getOut();

		// This relies on start having set the header earlier on the same route.
		StopWatch stopwatch = input.getHeader(
				"com.109lab.profiler.data", StopWatch.class);

		stopwatch.stop();
		stopwatch.logStats(logger);

		output.copyFrom(input);

	}

}
