package live.remoteai.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "live.remoteai.phone";
    public static final String BUILD_TYPE = "release";
    public static final String REMOTEAI_BASE = "https://mcp.service.example";
    public static final String FLAVOR = "phone";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.5.0";
    public static final String PLATFORM = "android";
}
