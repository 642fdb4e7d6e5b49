package brametra.com.idcontrol;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "brametra.com.idcontrol";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String applicationName = "idControl";
  public static final String loginEmail = "";
  public static final String loginPassword = "";
  public static final String api = "https://app.example/api/";
  public static final Boolean isDevelopment = false;
  public static final String version = "1.0.0";
}
