/*
 * Tracks ObjectFactory services in the OSGi registry and picks a factory for a Java class or a
 * configuration type name. Each instance opens a ServiceTracker whose callbacks add factories to,
 * or remove them from, a static list. The static lookups check a shared cache first, then a
 * built-in CommonObjectFactory, then the tracked factories in the order they were added. The list
 * and cache are static and guarded by one lock, and removing any factory clears the cache so
 * cached entries do not point at a removed service.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Due to generic purpose of ObjectFactory this service tracker is the place for
 * type dependent functionalities.
 * 
 */
public class ObjectFactoryTracker implements ServiceTrackerCustomizer {

    /** The common factory. */
    private static CommonObjectFactory commonFactory = new CommonObjectFactory();

    /** All registered in the framework factories */
    private static List factories = new ArrayList(5);

    /** Cache for ObjectFactoriy matching. */
    private static Map cache = new HashMap(30);

    /**
     * The thread monitor - protects factories and cache objects.
     */
    private static Object lock = new Object();

    /**
     * The filter matches services registered under the ObjectFactory interface name.
     */
    private String filter = "(objectClass=" + ObjectFactory.class.getName() + ")";

    private BundleContext bc = null;

    private ServiceTracker tracker = null;

    public ObjectFactoryTracker(BundleContext bc) {
        this.bc = bc;
        try {
            // Opening the tracker calls addingService for factories that are already registered,
            // so the list is filled before the constructor returns.
            tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
            tracker.open();
        } catch (InvalidSyntaxException e) {
        }
    }

    /**
     * Closes the tracker and releases the tracked resources.
     */
    public void release() {
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        // The list and cache are static, so releasing any instance empties them for every caller;
        // lookups then fall back to the common factory until factories are added again.
        synchronized (lock) {
            factories.clear();
            cache.clear();
        }
    }

    /**
     * Somehow we need non-generic factory for our service. This is the way to
     * get it.
     * 
     * @param object
     *            the reffered object.
     * @return the requested ObjectFactory. 
     */
    public static ObjectFactory getFactory(Object object) {
        return getFactory(object.getClass());
    }

    public static ObjectFactory getFactory(Class clazz) {
        synchronized (lock) {
            // Class keys and type-name keys share this one map; a Class never equals a String, so
            // the two kinds of entry cannot collide.
            ObjectFactory factory = (ObjectFactory)cache.get(clazz);
            if (factory != null) {
                return factory;
            }
            // The common factory takes precedence over tracked factories for any class it names a
            // type for; a class that no factory supports is not cached, so later calls search
            // again and can find factories added since.
            if (commonFactory.getTypeName(clazz) != null) {
                cache.put(clazz, commonFactory);
                return commonFactory;
            }
            factory = searchFactory(clazz);
            if (factory != null) {
                cache.put(clazz, factory);
            }
            return factory;
        }
    }

    /**
     * Returns the corresponding to the <code>object</code> configuration type.
     * 
     * @param object
     *            the reffered object.
     * @return the <code>object</code> configuration type.
     */
    public static String getConfigType(Object object) {
        // Returns null instead of throwing when no factory handles the object's class.
        ObjectFactory f = getFactory(object);
        return (f != null) ? f.getConfigTypeName(object) : null;
    }

    public static ObjectFactory getFactory(String objectType) {
        synchronized (lock) {
            ObjectFactory factory = (ObjectFactory)cache.get(objectType);
            if (factory != null) {
                return factory;
            }
            if (commonFactory.isSupported(objectType)) {
                cache.put(objectType, commonFactory);
                return commonFactory;
            }
            factory = searchFactory(objectType);
            if (factory != null) {
                cache.put(objectType, factory);
            }
            return factory;
        }
    }

    /**
     * Creates an object corresponding to the configuration value and type.
     * 
     * @param value
     *            the desired configuration value representation.
     * @param configType
     *            the refered configuration type.
     * @return an object corresponding to <code>value</code> and
     *         <code>configType</code>.
     */
    public static Object createObject(String value, String configType) {
        ObjectFactory f = getFactory(configType);
        if (f != null)
            return f.parse(value, configType);
        // Unlike the class-based lookups, an unsupported type here is reported with
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid config type: " + configType);
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(ServiceReference)
     */
    public Object addingService(ServiceReference ref) {
        Object service = bc.getService(ref);
        // Returning null for any other object tells the ServiceTracker not to track that
        // reference, so removedService is not called for it.
        if (service instanceof ObjectFactory) {
            synchronized (lock) {
                factories.add(service);
            }
            return service;
        }
        return null;
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(ServiceReference,
     *      Object)
     */
    public void modifiedService(ServiceReference ref, Object service) {
        // nothing
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(ServiceReference,
     *      Object)
     */
    public void removedService(ServiceReference ref, Object service) {
        if (service instanceof ObjectFactory) {
            synchronized (lock) {
                // The whole cache is dropped because entries under any key may refer to the
                // departing factory.
                cache.clear();
                factories.remove(service);
            }
            bc.ungetService(ref);
        }
    }

    /**
     * Searches for an ObjectFactory that supports the desired configuration
     * type. If the desired type is not supported the method returns null.
     * 
     * @param clazz
     *            the reffered type.
     * @return the requested ObjectFactory.
     */
    private static ObjectFactory searchFactory(Class clazz) {
        ObjectFactory factory = null;
        // The first factory in registration order that names a type for the class wins; callers
        // hold lock while this runs.
        for (int i = 0; i < factories.size(); i++) {
            factory = (ObjectFactory)factories.get(i);
            if (factory.getTypeName(clazz) != null) {
                return factory;
            }
        }
        return null;
    }

    /**
     * Searches for an ObjectFactory that supports the desired configuration
     * type object returned by the method is used for creating object. If the
     * desired type is not supported the method returns null.
     * 
     * @param objectType
     *            the reffered type.
     * @return the requested ObjectFactory.
     */
    private static ObjectFactory searchFactory(String objectType) {
        ObjectFactory factory = null;
        for (int i = 0; i < factories.size(); i++) {
            factory = (ObjectFactory)factories.get(i);
            // Same first-match rule as the class search, here asking whether the type name is
            // supported.
            if (factory.isSupported(objectType)) {
                return factory;
            }
        }
        return null;
    }

    public static String[] getSupportedTypes() {
        // The set merges duplicates when several factories declare the same type name; the order
        // of the returned array is not defined.
        Set set = new HashSet();
        synchronized (lock) {
            String[] types = commonFactory.getSupportedTypes();
            set.addAll(Arrays.asList(types));
            for (int i = 0; i < factories.size(); i++) {
                ObjectFactory factory = (ObjectFactory)factories.get(i);
                types = factory.getSupportedTypes();
                set.addAll(Arrays.asList(types));
            }
        }
        String[] result = new String[set.size()];
        result = (String[])set.toArray(result);
        return result;
    }
}
