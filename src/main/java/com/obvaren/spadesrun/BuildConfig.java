package com.obvaren.spadesrun;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.obvaren.spadesrun";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Demo";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "2.2.1";
}
