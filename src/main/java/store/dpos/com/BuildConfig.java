package store.dpos.com;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "store.dpos.com.chattyvespa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chattyvespa";
  public static final int VERSION_CODE = 319;
  public static final String VERSION_NAME = "3.1.9";
  public static final String BASE_URL = "https://api2.pos-vendor.example/";
  public static final String BASE_URL_OLD = "https://api.pos-vendor.example/";
}
