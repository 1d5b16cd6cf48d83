package com.dorvinor.mirror;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorvinor.mirror";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1011;
  public static final String VERSION_NAME = "1.1011";
  public static final boolean BILLING_ENABLED = false;
  public static final String STORE_SERVER = "https://store.example";
}
