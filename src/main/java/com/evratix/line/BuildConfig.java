package com.evratix.line;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.evratix.line";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "web";
  public static final boolean PLAY_UPDATES = false;
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "1.048";
}
