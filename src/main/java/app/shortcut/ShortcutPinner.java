package app.shortcut;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ShortcutManager;

public class ShortcutPinner {
    public static boolean requestPin(Context context, ShortcutDefinition shortcut, IntentSender callback) {
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        return sm.requestPinShortcut(shortcut.toShortcutInfo(), callback);
    }
}
