/*
 * Runs a service's doWork on its own TrackedThread in a loop of idle wait and then work, until a
 * stop is requested. start blocks its caller on this object's monitor until the new thread's run
 * signals that it has reached the idle state. wakeUp ends an idle wait, and stop requests the stop
 * and then wakes the thread. When a WaitProvider is given, it replaces every wait and notify on
 * this object.
 */
package app.di;

import app.util.Logger;

import app.shutdown.TrackedThread;

public abstract class ThreadedService extends Service implements Runnable {
	private static final Logger logger2 = Logger.getLogger("UIInfo");
	/**
	 * Non-null from start until run finishes; start throws if it is still set.
	 */
	private TrackedThread thread = null;
	private WaitProvider listener;
	
	
	protected ThreadedService(String name)
	{
		this(name, null);
	}
	
	protected ThreadedService(String name, WaitProvider listener)
	{
		super(name);
		this.listener = listener;
		 
	}
	
	public void start()
	{
		super.start();
		if(this.thread != null)
		{
			throw new ServiceException("Attempting to restart a ThreadedService (" + this.name +
					") without stopping?");
		}
		this.setStatus(STATUS_INITIALIZING);
		this.thread = new TrackedThread(this.name, this);
		
		// The lock is held across thread.start, so run's notify cannot fire before this caller
		// waits; waiting releases the lock so that run can enter.
		synchronized(this)
		{
			// The thread should wait until notified by the run before continuing
			// until that the thread should be seen as waiting until work is available
			try {
				
				logger2.trace("ThreadedService", this.name + " service thread waiting for run signal");
				this.thread.start();
				if(this.listener != null)
				{
				this.listener.waitFor(this, 0);
				}
				else
				{
				wait(0);
				}
			}
			catch(InterruptedException ie)
			{
				// Ignore
			}
		}
	}

	
	public void stop()
	{
		super.stop();
		this.wakeUp();
	}
	

	
	protected long getWaitTime()
	{
		// Zero means wait(0), which is to sleep until notified; subclasses return a positive value
		// for periodic work.
		return 0;
	}
	
	
	public void wakeManager()
	{
		ServiceManager.getInstance().getGpsProviderStub();
	}
	
	public void run()
	{
		logger2.debug("ThreadedService", this.name + " service thread running");
		
		while(!this.isStopRequested())
		{
			try {
				this.setStatus(STATUS_IDLE);
				synchronized(this)
				{
					logger2.trace("ThreadedService",this.name + " service thread run signal");
					if(this.listener != null)
					{
					this.listener.notifyAllWaiters(this);
					}
					else
					notifyAll();
					
					long waitTime = this.getWaitTime();
					
					logger2.trace("ThreadedService", this.name + " service thread waiting for " + waitTime);
					// Checked again under the lock, so a stop requested during the notify does not
					// leave the thread waiting.
					if(!this.isStopRequested())
					{
					if(listener != null)
					this.listener.waitFor(this, waitTime);
					else
					wait(waitTime);
					}
					
				}
				
				if(!this.isStopRequested())
				{
					this.setStatus(STATUS_WORKING);
					this.doWork();
					this.clearErrorCount();
				}
			}
			catch(Throwable t) 
			{
				// The error is recorded and the loop continues; clearErrorCount runs only after a
				// doWork that succeeds.
				this.recordError(t);
				logger2.errorWithThrowable("ThreadedService", "An error occurred during work on service " + this.name, t);
			}
		}
		if(listener != null)
			this.listener.cancel();
		this.setStatus(STATUS_STOPPED);
		this.thread = null;
		
		logger2.info("ThreadedService", this.name + " service thread stopped");
	}
	
	/**
	 * Notify the thread to wake up and do work.
	 */
	public void wakeUp()
	{	
		logger2.trace("ThreadedService", this.name + " is waking up");
		this.wakeManager();
		// Only idle states are notified, so a wakeUp that arrives while the status is
		// STATUS_WORKING is dropped rather than queued.
		if(getStatus() == Service.STATUS_IDLE|| getStatus()==Service.STATUS_ERROR_IDLE)
        {
			synchronized(this)
			{
			if(listener != null)				
				listener.wakeUp(this);
			else
				notify();
			}
        }
	}
	
	
	protected abstract void doWork() throws Exception;

}
