/*
 * Abstract MediaSource base that adds no members of its own.
 */
package camera;

public abstract class CameraBase implements MediaSource {
}
