package app.melbelor.companion;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.melbelor.companion.next";
    public static final String BUILD_TYPE = "release";
    public static final String MELBELOR_WEB_URL = System.getProperty("melbelor.web.url", "https://companion-web.example");
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "1.9.0";
}
