/*
 * Holds the same class-name key string for the key module's provide binding.
 */
package ai.dorvatia.actionfeed;

public final class RootViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static RootViewModel keepFieldType;

  public static String lazyClassKeyName = "ai.dorvatia.actionfeed.RootViewModel";
}
