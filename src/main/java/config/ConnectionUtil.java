/*
 * Holds the login data in static fields. init loads them with empty, false or zero defaults, the
 * setters change only memory, and save writes all four back together.
 */
package config;

import android.content.SharedPreferences;

/**
 * The login data, kept in the default shared preferences that init is given; save() writes them back.
 */
public class ConnectionUtil {

    /**
     * Set only by init, so save needs init to have run first or prefs is null.
     */
    private static SharedPreferences prefs;
    private static String user = "";
    private static String password = "";
    private static boolean stayLoggedIn;
    private static int userType;

    public static void init(SharedPreferences preferences) {
        prefs = preferences;
        user = prefs.getString("USER", "");
        password = prefs.getString("PASSWORD", "");
        stayLoggedIn = prefs.getBoolean("STAY_LOGGED_IN", false);
        userType = prefs.getInt("USER_TYPE", 0);
    }

    public static void save() {
        // apply() updates the preferences in memory at once and writes to disk in the background;
        // all four keys are always rewritten from the static copies, even when a caller changed
        // only one.
        prefs.edit()
                .putString("USER", user)
                .putString("PASSWORD", password)
                .putBoolean("STAY_LOGGED_IN", stayLoggedIn)
                .putInt("USER_TYPE", userType)
                .apply();
    }

    public static String getUser() {
        return user;
    }

    public static void setUser(String value) {
        user = value;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String value) {
        password = value;
    }

    public static boolean isStayLoggedIn() {
        return stayLoggedIn;
    }

    public static void setStayLoggedIn(boolean value) {
        stayLoggedIn = value;
    }

    public static int getUserType() {
        return userType;
    }

    public static void setUserType(int value) {
        userType = value;
    }

    // The connection mode is the user type: 1 = logged in to the portal
    public static int getConnectionMode() {
        return userType;
    }
}
