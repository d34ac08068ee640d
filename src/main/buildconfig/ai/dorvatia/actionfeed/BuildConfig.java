package ai.dorvatia.actionfeed;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "ai.dorvatia.actionfeed";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "native";

  public static final int VERSION_CODE = 9;

  public static final String VERSION_NAME = "1.0.1-native-updater";

  public static final String APP_ORIGIN = "${app.origin}";

  public static final String SOURCE_SHA = "307bebccd99970dfe01c91a1b02bcc78c50af39a";
}
