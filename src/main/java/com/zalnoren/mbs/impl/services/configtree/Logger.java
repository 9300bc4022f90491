/*
 * Wraps one shared ManagedLog, configured under a fixed PID with named debug levels, and exposes
 * static logging helpers tagged with the ConfigTree header. The constructor creates the log,
 * replacing any earlier one because the field is static, and close releases it; after close the
 * info, error and warning helpers do nothing because they check for a null log.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * 
 * Logger for the Configuration Tree Service Holds the debugging logic.
 *  
 * @see ManagedLog
 */
public class Logger {
    public static final String HEADER = "ConfigTree";

    /** Log PID. */
    public static final String LOG_PID = "com.zalnoren.services.configtree.debug";

    /** Log levels. */
    public static final int CONFIG_LEVEL = 2;

    /** Log levels. */
    public static final int CONFIG_MANAGER_LEVEL = 3;

    /**
     * Maps numeric levels to the names ManagedLog uses for its level switches: 1 for console
     * printing, 2 and 3 for the two component levels.
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);

    /**
     * Static, so every static helper uses the log of the most recently constructed Logger.
     */
    private static ManagedLog log;

    public Logger(BundleContext bc) {
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(CONFIG_LEVEL, "CONFIG_LEVEL");
        mapping.put(CONFIG_MANAGER_LEVEL, "CONFIG_MANAGER_LEVEL");
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Checks whether the debugging on the desired level is enabled.
     * 
     * @param level
     *            the reffered level.
     * @return <code>true</code> if the debug is enabled.
     */
    public static boolean isDebugOn(int level) {
        // Before any Logger is constructed, or after close, debugging reports as off.
        if (log != null) {
            return log.getLevel(level);
        }
        return false;
    }

    /**
     * Prints the specified debug message.
     * 
     * @param level
     *            - the debugging level of the message.
     * @param msg
     *            - debugging message .
     */
    public static void debug(int level, String msg) {
        log.logDebug(HEADER, level, msg, null);
    }
    
    /**
     * Info logging method
     * 
     * 
     */
    public static void info(int level, String message) {
    	if (log != null) {
			log.logInfo(HEADER, level, message);
		}
    }
    
    /**
     * Error logging method
     * 
     * 
     */
    public static void error(int level, String msg) {
        if (log != null) {
            log.logError(HEADER, level, msg, null);
        }
    }

    public static void error(int level, String msg, Throwable t) {
        if (log != null) {
            log.logError(HEADER, level, msg, t);
        }
    }

    /**
     * Warning logging method.
     * 
     * 
     */
    public static void warning(int level, String msg, Throwable t) {
        if (log != null) {
            log.logWarning(HEADER, level, msg, t);
        }
    }

    /** Closes the logger. */
    public void close() {
        if (log != null) {
            log.close();
        }
        // Clearing the static field makes later helper calls that check it skip logging.
        log = null;
        mapping = null;
    }
}
