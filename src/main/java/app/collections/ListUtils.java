/*
 * Builds fixed lists for Java callers: an immutable one-element list, or a fixed-size list backed
 * by the given array.
 */
package app.collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ListUtils {
    public static <T> List<T> singletonList(T element) { return Collections.singletonList(element); }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) { return Arrays.asList(elements); }
}
