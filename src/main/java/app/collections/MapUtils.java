package app.collections;

import app.core.ValuePair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    // Keeps the pairs' order; a later pair replaces an earlier one with the same key.
    public static Map<Object, Object> toMap(Iterable<ValuePair> pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
