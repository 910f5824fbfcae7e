package com.cytario.prontoforms;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prontoforms.mobileforms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "att";
  public static final int VERSION_CODE = 5184;
  public static final String VERSION_NAME = "8.1.1";
  public static final Integer BUILD_NUMBER = null;
  public static final String COMMIT_REVISION = null;
  public static final String UA_KEY = "YOUR_UA_KEY";
  public static final String UA_SECRET = "YOUR_UA_SECRET";
  public static final String UA_CIPHER_KEY = "YOUR_UA_CIPHER_KEY";
  public static final String UA_CIPHER_IV = "YOUR_UA_CIPHER_IV";
}
