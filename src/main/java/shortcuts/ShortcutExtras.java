package shortcuts;

import android.content.pm.ShortcutInfo;

/**
 * The API 33 step of building a ShortcutInfo.
 */
public abstract class ShortcutExtras {
    public static void apply(ShortcutInfo.Builder builder) {
        // 0: excluded from no surface
        builder.setExcludedFromSurfaces(0);
    }
}
