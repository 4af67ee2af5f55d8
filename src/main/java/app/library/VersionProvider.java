/*
 * Returns the Kotlin runtime's current version string, or null when the Kotlin classes are absent
 * at run time.
 */
package app.library;

public final class VersionProvider {

  public static String getLibraryVersion() {
    try {
      String version = kotlin.KotlinVersion.CURRENT.toString();
      return version;
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
