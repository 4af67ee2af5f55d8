/*
 * Adapts FCMReceiver to TaskFilterable by installing the given predicate as its message listener.
 */
package app.notifications;

import com.brasatix.device.notification.FCMReceiver;

import app.comm.TaskFilterable;
import app.comm.TaskPredicate;

public class FcmListener implements TaskFilterable
{

	@Override
	public void setFilter( TaskPredicate tp )
	{
		FCMReceiver.setMessageListener( tp );
	}

}
