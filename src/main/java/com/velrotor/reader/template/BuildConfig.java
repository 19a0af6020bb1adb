package com.velrotor.reader.template;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.smaalandsposten.reader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smaalandsposten";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "2.2.0";
}
