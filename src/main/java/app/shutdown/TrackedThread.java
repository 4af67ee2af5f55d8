/*
 * Runs its body while listed in the shared static activeThreads vector, so live tracked threads
 * can be found, and logs any Throwable instead of letting it escape the thread.
 */
package app.shutdown;

import app.util.Logger;

import java.util.Vector;

public class TrackedThread extends Thread {

	public static Vector activeThreads = new Vector();

	private static final Logger LOG = Logger.getLogger("UIInfo");

	private Runnable target;

	public TrackedThread(String name, Runnable target) {
		super(name);
		this.target = target;
	}

	public void runDirectly() {
		super.run();
	}

	@Override
	public final void run() {
		activeThreads.addElement(this);
		try {
			if (target != null) {
				target.run();
			} else {
				this.runDirectly();
			}
		} catch (Throwable e) {
			LOG.infoWithThrowable("XThread", "There was an uncaught exception in an XThread!", e);
		}
		// Reached even after a Throwable, so the thread still leaves the list.
		activeThreads.removeElement(this);
	}

}
