/*
 * Wires the config tree bundle into the OSGi framework. start creates the logger and factory
 * tracker, opens a ServiceTracker on DBManager with this object as customizer, and registers a
 * BackupProviderImpl. The first DBManager the tracker reports is handed to ConfigDBUtils and
 * causes a ConfigTreeAdminImpl to be registered. Removal of that same DBManager withdraws the
 * admin service and closes ConfigDBUtils. The static tracker and bc fields are read by other
 * classes, so start must run before they are used.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.db.DBManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * {@link Activator} implements {@link BundleActivator} and must be specified as the bundle activator in the OSGi
 * MANIFEST.
 * 
 * {@link Activator} creates the {@link Logger} and the {@link ObjectFactoryTracker}, registers the backup provider
 * and tracks the {@link DBManager} service, registering the ConfigTreeAdmin service when it becomes available.
 * The tracked service is later used in {@link ConfigDBUtils}.
 * 
 * {@link Activator} implements {@link ServiceTrackerCustomizer} because this is the object responsible for
 * automatically registering the ConfigTreeAdmin service which depends on the DBManager service.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {
    private ObjectFactoryTracker factoryTracker = null;
    /**
     * Static so that BackupProviderImpl.restore can close and reopen it; it is null before start
     * and after stop.
     */
    static ServiceTracker tracker = null;
    protected static BundleContext bc = null;

    private Logger logger = null;

    private ServiceRegistration configManagerReg = null;
    private ConfigTreeAdminImpl configManager = null;

    /**
     * Reference of the single DBManager in use; null means none is bound, and the next one offered
     * will be adopted.
     */
    private ServiceReference dbManRef;

    ServiceRegistration backupReg;
    BackupProviderImpl backup;

    /**
     * Starts the bundle.
     * 
     * Creates the {@link Logger} and the {@link ObjectFactoryTracker}, opens the tracker of the {@link DBManager}
     * service and registers the backup provider.
     */
    public void start(BundleContext bc) throws Exception {
        Activator.bc = bc;
        logger = new Logger(bc);
        factoryTracker = new ObjectFactoryTracker(bc);
        // Tracks by interface name; passing this makes addingService and removedService run for
        // each matching service.
        tracker = new ServiceTracker(bc, DBManager.class.getName(), this);
        tracker.open();

        backupReg = bc.registerService(BackupProvider.class.getName(), backup = new BackupProviderImpl(), null);
    }

    /**
     * Stops the bundle.
     * 
     * The backup provider is unregistered, the trackers are closed and the created {@link Logger} is closed again.
     */
    public void stop(BundleContext bc) throws Exception {
        // cleanup all that needed clean-up
        if (backupReg != null) {
            backupReg.unregister();
        }

        if (factoryTracker != null) {
            factoryTracker.release();
            factoryTracker = null;
        }
        // Closing the tracker calls removedService for the tracked DBManager, which unregisters
        // the ConfigTreeAdmin service and closes ConfigDBUtils.
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        // Assumes start completed, since logger is dereferenced without a null check.
        logger.close();
        logger = null;
    }

    /**
     * This is the place where we register the ConfigTreeAdmin service. If no {@link DBManager} is used yet, the
     * tracked instance is handed to {@link ConfigDBUtils} and the service is registered if it is not already
     * registered.
     */
    public Object addingService(ServiceReference ref) {
        Object service = null;
        // Only one DBManager is bound at a time. For any further one null is returned, which under
        // ServiceTracker rules leaves it untracked, so removedService never fires for it.
        if (dbManRef == null) {
            if (ref != null) {
                service = bc.getService(ref);
                if (service instanceof DBManager) {
                    dbManRef = ref;
                    ConfigDBUtils.dbm = (DBManager) service;
                }

                // Registration happens once per bound DBManager; removedService resets
                // configManagerReg, so a later DBManager gets a fresh admin instance.
                if (configManagerReg == null && ConfigDBUtils.dbm != null) {
                    configManager = new ConfigTreeAdminImpl(bc);
                    configManagerReg = bc.registerService(ConfigTreeAdmin.class.getName(), configManager, null);
                }
            }
        }
        return service;
    }

    public void modifiedService(ServiceReference reference, Object service) {
        // ignore
    }

    /**
     * The place where the used {@link DBManager} service reference is dropped. Here is decided if this instance of
     * the {@link DBManager} was the one in use and if so - the {@link ConfigTreeAdminImpl} is unregistered as a
     * service and released.
     */
    public void removedService(ServiceReference ref, Object object) {
        // Compares identity with the stored reference; removals of any other DBManager are
        // ignored.
        if (dbManRef == ref) {
            // The admin service is withdrawn before ConfigDBUtils is closed and its DBManager
            // cleared.
            if (configManagerReg != null) {
                configManagerReg.unregister();
                configManagerReg = null;
                configManager.release();
                configManager = null;
            }
            dbManRef = null;
            ConfigDBUtils.close();
            ConfigDBUtils.dbm = null;
            bc.ungetService(ref);
        }
    }
}
