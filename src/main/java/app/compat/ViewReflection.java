package app.compat;

import java.lang.reflect.Field;

/**
 * A View field looked up by reflection, kept once found. Nothing looks it up here, so it stays
 * null; DismissDragCallback only reads it.
 */
public final class ViewReflection {
    public static Field cachedField;
}
