/*
 * Decides whether a notification matches, for use as a task filter.
 */
package app.comm;

import app.notifications.NotificationProtocol;

public interface TaskPredicate {

    public boolean matches(NotificationProtocol notification);
}
