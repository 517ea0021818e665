/*
 * Kotlin trim and blank checks for Java: trim drops outer whitespace; isBlank is true for empty or
 * all-whitespace text.
 */
package app.strings;

import kotlin.text.StringsKt;

public final class Texts {
    public static CharSequence trim(CharSequence text) { return StringsKt.trim(text); }

    public static boolean isBlank(CharSequence text) { return StringsKt.isBlank(text); }
}
