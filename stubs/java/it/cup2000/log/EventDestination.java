package it.cup2000.log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stand-in for the maker's it.cup2000 logging library, which is not served: a log4j appender
 * that keeps in memory what the loggers wrote during this run.
 */
public class EventDestination extends AppenderSkeleton {

	private final StringBuffer log = new StringBuffer();

	public EventDestination() {
		EventDestinationFactory.destination = this;
	}

	@Override
	protected void append(LoggingEvent event) {
		log.append(layout.format(event));
		String[] throwable = event.getThrowableStrRep();
		if (throwable != null && layout.ignoresThrowable()) {
			for (String line : throwable) {
				log.append(line).append('\n');
			}
		}
	}

	@Override
	public boolean requiresLayout() {
		return true;
	}

	@Override
	public void close() {
	}

	/**
	 * Il testo registrato finora.
	 */
	public String getLog() {
		return log.toString();
	}

}
