package ai.solribex.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ENCRYPTED_DELIVERY = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.solribex.core";
  public static final String SDK_VERSION = "1.3.6";
  public static final String BUILD_TYPE = "release";
}
