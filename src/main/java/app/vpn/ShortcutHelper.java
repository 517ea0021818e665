package app.vpn;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import com.solvinix.client.ShortcutActivity;

/**
 * Thin static wrappers around ShortcutInfo.Builder, ShortcutManager and EditorInfo calls.
 */
public abstract class ShortcutHelper {
    public static android.content.pm.ShortcutInfo.Builder createBuilder(ShortcutActivity activity, String id) {
        return new android.content.pm.ShortcutInfo.Builder(activity, id);
    }

    public static void noOp() {
    }

    public static void clearLongLabel(android.content.pm.ShortcutInfo.Builder builder) {
        // The platform refuses a null or empty long label, and a new builder has none: it stays
        // clear, and only a label that has text would be set.
        CharSequence longLabel = null;
        if (!TextUtils.isEmpty(longLabel)) {
            builder.setLongLabel(longLabel);
        }
    }

    public static void setIcon(android.content.pm.ShortcutInfo.Builder builder, Icon icon) {
        builder.setIcon(icon);
    }

    public static void setExtras(android.content.pm.ShortcutInfo.Builder builder, PersistableBundle extras) {
        builder.setExtras(extras);
    }

    public static void reportToggleUsed(ShortcutManager manager) {
        // The id must match the id the toggle shortcut was published with.
        manager.reportShortcutUsed("toggle");
    }

    public static void setContentMimeTypes(EditorInfo info, String[] contentMimeTypes) {
        // Sets the MIME types that the editor accepts as rich content.
        info.contentMimeTypes = contentMimeTypes;
    }

    public static void clearDisabledMessage(android.content.pm.ShortcutInfo.Builder builder) {
        // Refused when null or empty, as the long label is.
        CharSequence disabledMessage = null;
        if (!TextUtils.isEmpty(disabledMessage)) {
            builder.setDisabledMessage(disabledMessage);
        }
    }

    public static void resetRank(android.content.pm.ShortcutInfo.Builder builder) {
        // Rank 0 puts the shortcut first among the app's shortcuts.
        builder.setRank(0);
    }
}
