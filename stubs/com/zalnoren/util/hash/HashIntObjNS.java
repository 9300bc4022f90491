/*
 * Stand-in for the platform's utility class HashIntObjNS: a map from int keys to objects.
 */
package com.zalnoren.util.hash;

import java.util.HashMap;

public class HashIntObjNS {
    private final HashMap<Integer, Object> map;

    public HashIntObjNS(int capacity) {
        map = new HashMap<>(capacity);
    }

    public void put(int key, Object value) {
        map.put(key, value);
    }

    public Object get(int key) {
        return map.get(key);
    }
}
