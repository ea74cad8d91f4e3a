/*
 * Provides a static logger. init marks it as ready, derives the log directory on external storage
 * from the app name, and sets whether file logging is enabled. Each entry passes through writeLog,
 * which drops it until init has run or when its level exceeds maxLogLevel, and otherwise sends it
 * to the handler, the file or both, and always to Logcat. File output is appended to one file that
 * is created on first write, together with its directory, and that starts with a
 * device-information header.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ta.cmi.R;

public class FileLogger {

    private static String logDirectory;
    private static File logFile;

    /**
     * Serves only as a marker that init has run; every log call is ignored while it is null.
     */
    private static FileLogger instance;

    private static boolean loggingEnabled;
    /**
     * While this is true every run appends to "Logfile.log"; otherwise each new log file is named
     * after the current timestamp.
     */
    private static boolean singleLogFile = true;

    /**
     * Entries with a level above this are dropped; logWithObject with a null sender uses exactly
     * this level, so its entries still pass.
     */
    private static int maxLogLevel = 1000;

    private static Handler logHandler;

    /**
     * Lists one frame per line and ends with a separator line; the exception message and its cause
     * are not included.
     */
    public static String stackTraceToString(Exception exception) {
        StackTraceElement[] s = exception.getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement stackEntry : s) {
            sb.append(stackEntry.toString()).append("\n");
        }
        sb.append("-------------------------");
        return sb.toString();
    }

    public static void setLoggingEnabled(boolean isEnabled) {
        loggingEnabled = isEnabled;
    }

    public static void requestStoragePermission(Activity activity) {
        // Only below Android 11 does this ask for WRITE_EXTERNAL_STORAGE, using request code 101,
        // which SettingsFragment checks in its permission callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        }
    }

    /**
     * Deletes the files directly inside the log directory and then the directory itself. It needs
     * logDirectory to have been set by setAppName, because constructing a File from a null path
     * throws.
     */
    public static void deleteLogs() {
        File logDir = new File(logDirectory);
        if (logDir.exists()) {
            File[] files = logDir.listFiles();
            for (File file : files)
                file.delete();
            logDir.delete();
        }
    }

    // logTo: 1 = handler and file, 2 = handler only, otherwise file only
    private static void writeLog(String logEntry, int logTo, int logLevel) {
        if (instance == null) {
            return;
        }

        if (logLevel > maxLogLevel) {
            return;
        }
        switch (logTo) {
            case 1:
                sendToHandler(logEntry);
                writeToFile(logEntry);
                break;
            case 2:
                sendToHandler(logEntry);
                break;
            default:
                writeToFile(logEntry);
                break;
        }
        // Every entry that passes the checks also goes to Logcat, whatever logTo says.
        Log.i("TAG", logEntry);
    }

    private static String timestamp() {
        // The same pattern serves as the prefix of each log line and, when singleLogFile is false,
        // as the file name.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault()).format(new Date());
    }

    public static void init(Activity activity, boolean debugActive) {
        if (instance == null) {
            instance = new FileLogger();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            setAppName(activity.getString(R.string.app_name));
            setLoggingEnabled(sharedPrefs.getBoolean("logging_active", false));
            // This second call overrides the stored preference, so debugActive alone decides
            // whether logging starts enabled.
            setLoggingEnabled(debugActive);
            if (loggingEnabled)
                requestStoragePermission(activity);
        }
    }

    public static String deviceInfo() {
        String deviceInfo = "\n";
        deviceInfo += "####################\n";
        deviceInfo += "ANDROID: " + Build.VERSION.SDK_INT + " - " + Build.VERSION.RELEASE + "\n";
        deviceInfo += "APP: 1.7.1.TA" + "\n";
        deviceInfo += "DEVICE: " + Build.BRAND + " - " + Build.DEVICE + "\n";
        deviceInfo += "####################\n";
        return deviceInfo;
    }

    public static void info(String logEntry, int msglevel) {
        writeLog(logEntry, 1, msglevel);
    }

    /**
     * A non-null sender appends its class name after a semicolon and logs at level 40.
     */
    public static void logWithObject(String logEntry, Object sender, int logTo) {
        int msglevel;
        if (sender != null) {
            logEntry = logEntry + ";" + sender.getClass().getName();
            msglevel = 40;
        } else {
            msglevel = maxLogLevel;
        }
        writeLog(logEntry, logTo, msglevel);
    }

    private static void writeToFile(String logEntry) {
        // The timestamp is added even when file logging is off; each line is written as
        // "timestamp;entry".
        logEntry = timestamp() + ";" + logEntry + "\n";
        if (loggingEnabled) {
            // The file is chosen once and then reused for the rest of the process.
            if (logFile == null) {
                if (singleLogFile) {
                    logFile = new File(logDirectory + File.separator + "Logfile.log");
                } else {
                    logFile = new File(logDirectory + File.separator + timestamp() + ".log");
                }
            }
            File logDir = new File(logDirectory);
            if (!logDir.exists()) {
                logDir.mkdirs();
                Log.i("TAG", logEntry);
            }
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                    // This recursive call writes the device header as the first line. The file
                    // already exists at that point, so the recursion stops after one level and the
                    // original entry follows the header.
                    writeToFile(deviceInfo());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileWriter fw = null;
            try {
                // Opened in append mode, so earlier entries are kept across writes and runs.
                fw = new FileWriter(logFile, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fw != null) {
                try {
                    fw.append(logEntry);
                    fw.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A write failure is sent to the handler only (logTo 2) so that reporting it
                    // does not re-enter file writing; the non-null sender makes its level 40.
                    FileLogger.logWithObject(stackTraceToString(e), new FileLogger(), 2);
                } finally {
                    try {
                        fw.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private static void sendToHandler(String logEntry) {
        if (logHandler != null) {
            logHandler.obtainMessage(1, logEntry).sendToTarget();
        }
    }

    public static void setAppName(String appName) {
        if (logDirectory == null) {
            // The directory is set only once; later calls with another name have no effect.
            logDirectory = Environment.getExternalStorageDirectory() + File.separator + appName + File.separator + "APPLOG";
        }
    }
}
