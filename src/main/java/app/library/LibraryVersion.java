/*
 * An immutable name/version pair whose constructor rejects a null name or a null version with a
 * NullPointerException. It compares equal to any LibraryVersionInfo that has the same name and
 * version, and its hash combines both strings consistently with that equality.
 */
package app.library;

import javax.annotation.Nonnull;

final class LibraryVersion extends LibraryVersionInfo {

  private final String libraryName;
  private final String version;

  LibraryVersion(String libraryName, String version) {
    if (libraryName != null) {
      this.libraryName = libraryName;
      if (version != null) {
        this.version = version;
      } else {
        throw new NullPointerException("Null version");
      }
    } else {
      throw new NullPointerException("Null libraryName");
    }
  }

  @Override
  @Nonnull
  public String getLibraryName() {
    return this.libraryName;
  }

  @Override
  @Nonnull
  public String getVersion() {
    return this.version;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (other instanceof LibraryVersionInfo) {
      LibraryVersionInfo info = (LibraryVersionInfo) other;
      // Compares through the getters, so equality also holds against other LibraryVersionInfo
      // implementations. The name is checked first, and the version only when the names match.
      return !this.libraryName.equals(info.getLibraryName()) ? false : this.version.equals(info.getVersion());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Combines both string hashes, so two objects with an equal name and version always hash
    // alike, as equals requires.
    return (this.libraryName.hashCode() ^ 1000003) * 1000003 ^ this.version.hashCode();
  }

  @Override
  public String toString() {
    return "LibraryVersion{libraryName=" + this.libraryName + ", version=" + this.version + "}";
  }
}
