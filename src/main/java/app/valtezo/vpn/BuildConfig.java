package app.valtezo.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.valtezo.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "0.6.22";
  public static final String DEFAULT_SERVER_URL = "https://vpn-server.example";
}
