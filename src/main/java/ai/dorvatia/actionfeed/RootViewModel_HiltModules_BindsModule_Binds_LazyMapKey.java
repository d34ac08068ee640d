/*
 * Holds RootViewModel's fully qualified class name as the binds module's lazy key.
 */
package ai.dorvatia.actionfeed;

public final class RootViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RootViewModel keepFieldType;

  public static String lazyClassKeyName = "ai.dorvatia.actionfeed.RootViewModel";
}
