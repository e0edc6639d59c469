package com.mivevio.ifesolutions;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivevio.ifesolutions";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.31";
  public static final int VERSION_CODE = 91;
  public static final boolean PLAY_BUILD = false;
}
