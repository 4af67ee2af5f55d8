/*
 * One static slot, pendingAction, shared by all home screens; the class holds nothing else.
 */
package app.home;

/**
 * State the home screens share across their instances.
 */
public class HomeState {

	/** A home action waiting to run once the home screen shows; null when there is none. */
	public static Object pendingAction;

	private HomeState() {
	}
}
