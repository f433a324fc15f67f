package es.dorvaria.greatcloud;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "es.dorvaria.greatcloud";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 4;

  public static final String VERSION_NAME = "1.0.3";

  public static final String DEFAULT_SERVER_URL = "https://server.example";
}
