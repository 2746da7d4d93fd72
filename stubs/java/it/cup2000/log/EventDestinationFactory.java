package it.cup2000.log;

/**
 * Stand-in for the maker's it.cup2000 logging library, which is not served: only what the updater calls.
 * The destination is the log4j appender that log4j.properties attaches.
 */
public final class EventDestinationFactory {

	static EventDestination destination = new EventDestination();

	public static EventDestination getEventDestination() {
		return destination;
	}

}
