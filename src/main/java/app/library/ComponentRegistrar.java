/*
 * Builds injection component specs, each adding one LibraryVersionInfo to a set. The version is
 * either fixed at call time or read from the Context that the container resolves when the factory
 * runs.
 */
package app.library;

import android.content.Context;

import app.injection.ComponentResolver;
import app.injection.ComponentSpec;
import app.injection.DependencySpec;

public class ComponentRegistrar {

  public static ComponentSpec<?> libraryComponent(String libraryName, String version) {
    return ComponentSpec.intoSet(LibraryVersionInfo.create(libraryName, version), LibraryVersionInfo.class);
  }

  public static ComponentSpec<?> contextComponent(String libraryName, Extractor<Context> extractor) {
    return ComponentSpec.intoSetBuilder(LibraryVersionInfo.class)
      .add(DependencySpec.single(Context.class))
      .factory(container -> {
        return createContextVersion(libraryName, extractor, container);
      }).build();
  }

  /**
   * Runs only when the container invokes the factory, so the Context comes from the single Context
   * dependency that the spec declares.
   */
  private static LibraryVersionInfo createContextVersion(String libraryName, Extractor extractor, ComponentResolver container) {
    return LibraryVersionInfo.create(libraryName, extractor.extract((Context) container.get(Context.class)));
  }

  public interface Extractor<T> {

    String extract(T obj);
  }
}
