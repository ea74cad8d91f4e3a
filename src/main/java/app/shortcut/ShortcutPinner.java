/*
 * Asks the launcher to pin a compat shortcut, converting it to the platform ShortcutInfo and
 * returning whether the request was accepted.
 */
package app.shortcut;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ShortcutManager;

import androidx.core.content.pm.ShortcutInfoCompat;

public class ShortcutPinner {
    public static boolean requestPin(Context context, ShortcutInfoCompat shortcut, IntentSender callback) {
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        return sm.requestPinShortcut(shortcut.toShortcutInfo(), callback);
    }
}
