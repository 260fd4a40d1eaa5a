package com.velmeren;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velmeren.walkin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "walkin";
  public static final int VERSION_CODE = 31700012;
  public static final String VERSION_NAME = "3.17";
  public static final String SQUARE_CLIENT_ID = "SQUARE_CLIENT_ID_PLACEHOLDER";
}
