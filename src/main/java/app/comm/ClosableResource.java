/*
 * A single close method for resources that hold something to release.
 */
package app.comm;

public interface ClosableResource {
	public void close();
}
