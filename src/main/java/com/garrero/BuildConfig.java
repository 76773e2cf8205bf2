package com.garrero;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garrero.sampleeatery";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Persimmon";
  public static final int VERSION_CODE = 140;
  public static final String VERSION_NAME = "3.9.0";
}
