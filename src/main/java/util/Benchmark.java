package util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures how long a named piece of work, such as the collection of one application, takes
 * and logs it when the work is done.
 */
public class Benchmark {

	private static final Logger LOGGER = LoggerFactory.getLogger(Benchmark.class);

	private final String name;
	private long startTime;

	public Benchmark(String name) {
		this.name = name;
	}

	/**
	 * Starts (or restarts) the measurement.
	 */
	public void start() {
		startTime = System.nanoTime();
		LOGGER.info("{} started", name);
	}

	/**
	 * Ends the measurement and logs the time elapsed since start.
	 */
	public void stop() {
		long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
		LOGGER.info("{} took {} ms", name, elapsed);
	}

}
