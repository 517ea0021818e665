/*
 * Replaces every occurrence of one character: 'a' to 'o' turns "banana" into "bonono".
 */
package app.strings;

public final class TextReplace {
    public static String replace(String text, char oldChar, char newChar) { return text.replace(oldChar, newChar); }
}
