/*
 * Seven enum constants name the possible outcomes of an event-recording attempt, and their
 * declaration order sets each constant's ordinal.
 */
package flurry.result;

public enum FlurryEventResult{
	kFlurryEventFailed,
	kFlurryEventRecorded,
	kFlurryEventUniqueCountExceeded,
	kFlurryEventParamsCountExceeded,
	kFlurryEventLogCountExceeded,
	kFlurryEventLoggingDelayed,
	kFlurryEventAnalyticsDisabled
}
