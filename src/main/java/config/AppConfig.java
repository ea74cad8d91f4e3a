/*
 * Supplies the portal's base URL and an optional certificate file path from system properties,
 * read on every call, so a property set later affects all later requests.
 */
package config;

/**
 * Where the app finds the web portal. The defaults are the real portal with the system's certificate
 * checks; the system properties portal.url and portal.certificate point a run or test elsewhere, for
 * instance at the portal stand-in of stubs/ and the file of its self-signed certificate, which the
 * portal's connections then trust alone.
 */
public final class AppConfig {

    public static String portalUrl() {
        return System.getProperty("portal.url", "https://cmi.ta.co.at");
    }

    public static String portalCertificate() {
        return System.getProperty("portal.certificate");
    }
}
