package com.lordalia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.xy51.gongfuyx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gfyx";
  public static final int VERSION_CODE = 1000;
  public static final String VERSION_NAME = "1.0.0.0";
}
