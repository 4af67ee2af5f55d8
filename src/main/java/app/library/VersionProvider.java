package app.library;

public final class VersionProvider {

  public static String getLibraryVersion() {
    try {
      String version = runtime.RuntimeVersion.CURRENT.toString();
      return version;
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
