/*
 * Immutable holder for one menu row: the label, an icon value and the action code, all fixed at
 * construction.
 */
package app.job;

/**
 * One row of the job context menu: its text, its icon and the action code the menu switches on
 * (0 summary, 1 actions, 2 navigate, 3 call, 4 trip).
 */
public class JobActionItem {
	public final String title;
	public final int icon;
	public final int action;

	public JobActionItem(String title, int icon, int action) {
		this.title = title;
		this.icon = icon;
		this.action = action;
	}
}
