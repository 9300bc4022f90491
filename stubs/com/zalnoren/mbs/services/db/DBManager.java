/*
 * Stand-in for the platform's database service, DBManager: keeps one hierarchical key/value store
 * per alias in memory and hands out DB handles on them. Written from how this bundle calls it.
 */
package com.zalnoren.mbs.services.db;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DBManager {
    private final Map<String, DBNode> stores = new LinkedHashMap<>();

    /** A handle on the alias's store; a new empty store is made when create is true. */
    public synchronized DB getCustomDB(String alias, boolean create) throws IOException {
        DBNode root = stores.get(alias);
        if (root == null) {
            if (!create) {
                return null;
            }
            stores.put(alias, root = new DBNode(true));
        }
        return new DB(root);
    }

    /** A handle on the alias's store, or null when the alias has none. */
    public DB getCustomDB(String alias) throws IOException {
        return getCustomDB(alias, false);
    }

    /** Closes the handle; the data stays in the store. */
    public void ungetCustomDB(DB db) throws IOException {
        db.close();
    }

    public synchronized String[] listCustomDBAliases() {
        return stores.keySet().toArray(new String[0]);
    }
}
