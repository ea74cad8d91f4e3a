package config;

/**
 * Where the app finds the web portal. The defaults are the real portal with certificate checks on;
 * the system properties portal.url and portal.insecureSsl point a run or test elsewhere, for
 * instance at the portal stand-in of stubs/ with its self-signed certificate.
 */
public final class AppConfig {

    public static String portalUrl() {
        return System.getProperty("portal.url", "https://cmi.ta.co.at");
    }

    public static boolean allowInsecureSsl() {
        return Boolean.getBoolean("portal.insecureSsl");
    }
}
