/*
 * Lets Java code use Kotlin's array contains, which compares elements with equals.
 */
package app.collections;

import kotlin.collections.ArraysKt;

public final class ArrayUtils {
    public static <T> boolean contains(T[] array, T element) { return ArraysKt.contains(array, element); }
}
