package com.mitavik.mobile.rtr.sewrapper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mitavik.mobile.rtr.sewrapper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 38096;
  public static final String VERSION_NAME = "1.0.3.38096";
}
