/*
 * Backup provider for the configuration database. backup delegates to ConfigDBUtils, while restore
 * unbinds the DBManager by closing the shared Activator tracker, restores through ConfigDBUtils,
 * then reopens the tracker so the admin service is registered again.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.util.tracker.ServiceTracker;

public class BackupProviderImpl implements BackupProvider {

    public void backup(OutputStream out) throws Exception {
        ConfigDBUtils.backup(out);
    }

    /**
     * Format version written here; restore accepts versions up to this value.
     */
    public String getDataVersion() {
        return Integer.toString(ConfigDBUtils.VERSION);
    }

    public boolean restore(InputStream in, String dataVersion) throws Exception {
        int ver = 0;
        try {
            // "1" gives 1, while "abc" or null throw NumberFormatException and leave ver at 0; "2"
            // is rejected below.
            ver = Integer.parseInt(dataVersion);

        } catch (NumberFormatException nfe) {
            // unparsable version is treated as 0
        }

        if (ver > ConfigDBUtils.VERSION) {
            return false;
        }

        ServiceTracker dbTracker = Activator.tracker;
        // Null when the bundle is not started, leaving no DBManager to work with.
        if (dbTracker == null) {
            return false;
        }

        DBManager dbMan = null;
        // The ConfigDBUtils class object is the monitor, so dbm is read and the restore flag set
        // in one step.
        synchronized (ConfigDBUtils.class) {
            dbMan = ConfigDBUtils.dbm;
            ConfigDBUtils.restore = true;
        }

        try {
            if (dbMan != null) {
                // dbMan was captured first because closing the tracker runs removedService, which
                // sets ConfigDBUtils.dbm to null.
                dbTracker.close();
                ConfigDBUtils.restore(in, ver, dbMan);
            }

        } finally {
            synchronized (ConfigDBUtils.class) {
                ConfigDBUtils.restore = false;
            }
            // Reopening lets addingService bind a DBManager and re-register the ConfigTreeAdmin
            // service, also when the restore failed.
            dbTracker.open();
        }

        // True is returned even when nothing was restored.
        return true;
    }
}
