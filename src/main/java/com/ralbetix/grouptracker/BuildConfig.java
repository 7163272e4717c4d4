package com.ralbetix.grouptracker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralbetix.grouptracker";
  public static final String BUILD_TYPE = "playstore";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "1.01.049";
  public static final boolean TIMBER_LOGGING_ENABLED = false;
  public static final String SERVER_URL = "http://localhost:8090/";
}
