package com.obmelia.walker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obmelia.walker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "walkerNormal";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
  // Field from product flavor: normal
  public static final String FLAVOR_channel = "normal";
  // Field from product flavor: walker
  public static final String FLAVOR_app = "walker";
}
