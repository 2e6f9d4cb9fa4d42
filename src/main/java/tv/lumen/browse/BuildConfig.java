package tv.lumen.browse;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tv.lumen.browse.test";
    public static final String BUILD_TYPE = "fast";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "1.5.9";
}
