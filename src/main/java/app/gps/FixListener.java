/*
 * Callback contract through which an implementer is handed each GpsFix in onFix.
 */
package app.gps;

public interface FixListener {
	public void onFix(GpsFix gpsFix);
}
