/*
 * Stand-in for the platform's DBNode: one node of the in-memory store kept by the DBManager
 * stand-in, with a typed value and named children. Written from how this bundle calls it.
 */
package com.zalnoren.mbs.services.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBNode {
    final Map<String, DBNode> children = new LinkedHashMap<>();
    Object value;
    byte type;
    private final boolean valid;

    DBNode(boolean valid) {
        this.valid = valid;
    }

    /** Tells whether the node exists in the store. */
    public boolean isValid() {
        return valid;
    }
}
