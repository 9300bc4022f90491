/*
 * Stand-in for the platform's backup service interface, BackupProvider, with the members this
 * bundle implements.
 */
package com.zalnoren.mbs.services.backup;

import java.io.InputStream;
import java.io.OutputStream;

public interface BackupProvider {
    void backup(OutputStream out) throws Exception;

    String getDataVersion();

    boolean restore(InputStream in, String dataVersion) throws Exception;
}
