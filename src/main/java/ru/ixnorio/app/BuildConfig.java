package ru.ixnorio.app;

/**
 * Automatic constants for the IxnoRio application, including the application ID, build type, debug mode, version code, and version name.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.ixnorio.app.debug";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "0.55";}
