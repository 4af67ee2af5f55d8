package app.sync;

/**
 * Marks a communication task whose exchanges are not counted as successful syncs and do not save
 * the communication state (see CommTask.send).
 */
public interface NoStatsTask
{
}
