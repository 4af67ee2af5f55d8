/*
 * Lets a holder of tasks receive a predicate that selects notifications.
 */
package app.comm;

public interface TaskFilterable {
	void setFilter(TaskPredicate filter);
}
