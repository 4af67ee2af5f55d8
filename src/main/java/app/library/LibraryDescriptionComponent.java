/*
 * Provides a VersionComponent that describes libraries as space-separated name/version pairs. The
 * description of the injected LibraryVersionInfo set is built once, at construction. describe then
 * appends the registry's current versions on every call, so later registry changes still show up.
 */
package app.library;

import java.util.Iterator;
import java.util.Set;

import app.injection.ComponentResolver;
import app.injection.ComponentSpec;
import app.injection.DependencySpec;

public class LibraryDescriptionComponent implements VersionComponent {

  private final String description;
  private final LibraryRegistry libraries;

  LibraryDescriptionComponent(Set<LibraryVersionInfo> versions, LibraryRegistry registry) {
    this.description = describeLibraries(versions);
    this.libraries = registry;
  }

  public static ComponentSpec<VersionComponent> getComponents() {
    return ComponentSpec.builder(VersionComponent.class)
      .add(DependencySpec.setOf(LibraryVersionInfo.class))
      .factory(container -> {
        return createComponent(container);
      }).build();
  }

  private static VersionComponent createComponent(ComponentResolver container) {
    return new LibraryDescriptionComponent(
      container.setOf(LibraryVersionInfo.class),
      LibraryRegistry.getInstance()
    );
  }

  /**
   * Joins the entries as name/version, separated by single spaces, in the set's iteration order.
   * For example, {a 1.0, b 2} gives "a/1.0 b/2", and an empty set gives an empty string.
   */
  private static String describeLibraries(Set<LibraryVersionInfo> versions) {
    StringBuilder builder = new StringBuilder();
    Iterator iterator = versions.iterator();

    LibraryVersionInfo version;
    while (iterator.hasNext()) {
      version = (LibraryVersionInfo) iterator.next();
      builder.append(version.getLibraryName()).append('/').append(version.getVersion());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }

  @Override
  public String describe() {
    // With an empty registry the stored text is returned as is, which avoids a trailing space.
    return this.libraries.getVersions().isEmpty()
      ? this.description
      : this.description
      + ' '
      + describeLibraries(this.libraries.getVersions());
  }
}
