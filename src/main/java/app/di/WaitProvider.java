/*
 * Pluggable wait, wake and cancel strategy replacing plain Object wait and notify.
 */
package app.di;

public interface WaitProvider {
	
	public void cancel();
	    public void waitFor(Object obj, long timeOut ) throws InterruptedException;
        public void wakeUp(Object obj);
        public void notifyAllWaiters(Object obj);

}
