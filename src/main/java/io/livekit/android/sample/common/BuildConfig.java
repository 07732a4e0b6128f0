package io.livekit.android.sample.common;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.livekit.android.sample.common";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_URL = "ws://www.example.com";
  public static final String DEFAULT_TOKEN = "";
  public static final String DEFAULT_TOKEN_SERVER_ID = "";
}
