package com.sellevia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.artistux.app";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.0.9-prueba.10";
  public static final int VERSION_CODE = 100000910;

  public static final int CX_NATIVE = 8;
}
