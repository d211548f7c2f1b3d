package br.org.fenmetor.oabconvenio;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "br.org.fenmetor.oabconvenio";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.1.0";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final String LOGIN_SERVER_URL = System.getProperty("LOGIN_SERVER_URL", "https://login.example");
    public static final String PORTAL_URL = System.getProperty("PORTAL_URL", "http://portal.example");
    public static final String SERVICE_SERVER = System.getProperty("SERVICE_SERVER", "https://services.example/centralservice/");
}
