package com.alravia.dm2widget;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alravia.dm2widget";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "minions";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "3.03";
}
