package app.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

/**
 * A home-screen shortcut: its id, its label and the intent it opens.
 */
public class ShortcutDefinition {
    private final Context context;
    private final String id;
    private final String label;
    private final Intent intent;

    public ShortcutDefinition(Context context, String id, String label, Intent intent) {
        this.context = context;
        this.id = id;
        this.label = label;
        this.intent = intent;
    }

    public ShortcutInfo toShortcutInfo() {
        return new ShortcutInfo.Builder(context, id)
                .setShortLabel(label)
                .setIntent(intent)
                .build();
    }
}
