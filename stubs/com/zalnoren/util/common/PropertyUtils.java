/*
 * Stand-in for the platform's utility class PropertyUtils: reads a framework property.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public class PropertyUtils {
    /** The context's property, or the system property when the context is null. */
    public static String getProperty(BundleContext bc, String key) {
        return bc != null ? bc.getProperty(key) : System.getProperty(key);
    }
}
