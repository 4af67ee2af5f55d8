/*
 * Reports analytics events by writing them as INFO entries under the Analytics category, and
 * returns a recorded or failed result.
 */
package app.util;

import flurry.result.FlurryEventResult;

import java.util.Map;

/**
 * Stand-in for the analytics service (Flurry is not part of the build): events are written to the
 * log under the category "Analytics".
 */
public class FlurryUtil {
	private static final Logger LOG = Logger.getLogger("Analytics");

	public static FlurryEventResult logEvent(String event) {
		return logEvent(event, null);
	}

	public static FlurryEventResult logEvent(String event, Map<String, String> params) {
		// Logger.write throws while no provider is set, so the event is reported as failed instead
		// of being logged.
		if (!Logger.isProviderSet()) {
			return FlurryEventResult.kFlurryEventFailed;
		}
		LOG.info("FlurryUtil", "Event " + event + (params == null ? "" : " " + params));
		return FlurryEventResult.kFlurryEventRecorded;
	}
}
