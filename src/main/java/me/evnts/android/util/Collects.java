package me.evnts.android.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Collection utilities
 */
public class Collects {

    /**
     * @return new mutable hash map
     */
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    /**
     * @return new mutable array list
     */
    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<>();
    }

    /**
     * @param c collection to check
     * @return true when the collection is null or has no elements
     */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
