package com.valdaria.baseball;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.valdaria.baseball";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 57397;

  public static final String VERSION_NAME = "1.7.1";
}
