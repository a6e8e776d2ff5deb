package com.mitavik.mobile.rtr;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String  APPLICATION_ID = "com.mitavik.mobile.rtr";
  public static final String  BUILD_TYPE = "release";
  public static final String  FLAVOR = "Extended";
  public static final int     VERSION_CODE = 168760;
  public static final String  VERSION_NAME = "1.0.12.168760";
}
