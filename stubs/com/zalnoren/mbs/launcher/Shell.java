/*
 * Part of the launcher stand-in: registers a sample Configurable for each type and runs one
 * ConfigTreeAdmin or BackupProvider call per input line, printing what it gave back.
 */
package com.zalnoren.mbs.launcher;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.configtree.BaseConfigurable;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.Status;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;

public class Shell {
    public static void run(BundleContext bc, String[] types, InputStream in, PrintStream out) throws Exception {
        for (String type : types) {
            Hashtable<String, Object> props = new Hashtable<>();
            props.put(Configurable.CONFIGURABLE_TYPE, type);
            bc.registerService(Configurable.class.getName(), new BaseConfigurable(type) {}, props);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] a = line.trim().split("\\s+");
            if (a[0].isEmpty()) {
                continue;
            }
            try {
                out.println(command(bc, a, out));
            } catch (Exception e) {
                out.println(a[0] + " failed: " + e);
            }
        }
    }

    static String command(BundleContext bc, String[] a, PrintStream out) throws Exception {
        ConfigTreeAdmin admin = bc.getService(bc.getServiceReference(ConfigTreeAdmin.class));
        String[] rest = Arrays.copyOfRange(a, Math.min(2, a.length), a.length);
        switch (a[0]) {
            case "types":
                return Arrays.toString(admin.getConfigurableTypes());
            case "export":
                try (OutputStream o = a.length < 4 || "-".equals(a[3]) ? new FilterOutputStream(out) {
                        public void close() { }
                    } : new FileOutputStream(a[3])) {
                    return show(admin.exportConfig(a[1], o, a[2], a.length > 4 ? a[4].split("/") : null));
                }
            case "import":
                try (InputStream i = new FileInputStream(a[3])) {
                    return show(admin.importConfig(a[1], i, a[2], a.length > 4 ? a[4].split("/") : null));
                }
            case "exportzip":
                try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(a[1]))) {
                    return show(admin.exportZip(z, rest.length > 0 ? rest : null, "xml"));
                }
            case "importzip":
                try (ZipInputStream z = new ZipInputStream(new FileInputStream(a[1]))) {
                    return show(admin.importZip(z, rest.length > 0 ? rest : null, "xml"));
                }
            case "backup":
                try (OutputStream o = new FileOutputStream(a[1])) {
                    backupProvider(bc).backup(o);
                    return "backup written to " + a[1];
                }
            case "restore":
                try (InputStream i = new FileInputStream(a[1])) {
                    return "restore: " + backupProvider(bc).restore(i, a.length > 2 ? a[2] : null);
                }
            default:
                return "unknown command: " + a[0];
        }
    }

    static BackupProvider backupProvider(BundleContext bc) {
        return bc.getService(bc.getServiceReference(BackupProvider.class));
    }

    static String show(Status... statuses) {
        StringBuilder sb = new StringBuilder();
        for (Status s : statuses) {
            sb.append("code=").append(s.getStatusCode()).append(' ').append(s).append('\n');
        }
        return sb.toString().trim();
    }
}
