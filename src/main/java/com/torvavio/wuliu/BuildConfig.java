package com.torvavio.wuliu;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.torvavio.wuliu";
  public static final String BUILD_TYPE = "release1";
  public static final String FLAVOR = "yyb";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "2.3.6";
}
