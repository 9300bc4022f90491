/*
 * Stand-in for the platform's log class ManagedLog: prints to the console, with debug levels
 * switched on by the property "<pid>.<level name>" = "true".
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.hash.HashIntObjNS;

import org.osgi.framework.BundleContext;

public class ManagedLog {
    private final BundleContext bc;
    private final HashIntObjNS levelNames;
    private final String pid;

    public ManagedLog(BundleContext bc, HashIntObjNS levelNames, String pid, Object unused) {
        this.bc = bc;
        this.levelNames = levelNames;
        this.pid = pid;
    }

    /** Whether the named level is switched on by its property. */
    public boolean getLevel(int level) {
        Object name = levelNames.get(level);
        return name != null && "true".equals(PropertyUtils.getProperty(bc, pid + "." + name));
    }

    public void logDebug(String header, int level, String msg, Throwable t) {
        if (getLevel(level)) {
            print("DEBUG", header, msg, t);
        }
    }

    public void logInfo(String header, int level, String msg) {
        print("INFO", header, msg, null);
    }

    public void logError(String header, int level, String msg, Throwable t) {
        print("ERROR", header, msg, t);
    }

    public void logWarning(String header, int level, String msg, Throwable t) {
        print("WARNING", header, msg, t);
    }

    private void print(String kind, String header, String msg, Throwable t) {
        System.err.println("[" + kind + "] " + header + ": " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }

    public void close() {
    }
}
