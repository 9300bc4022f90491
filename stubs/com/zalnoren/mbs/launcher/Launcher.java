/*
 * Stand-in for the platform that loads this bundle: starts an embedded Apache Felix, registers the
 * stand-in DBManager, installs and starts the bundle jar built by "mvn package", and hands the
 * commands read from standard input to Shell. Shell is defined by a class loader whose parent is
 * the bundle's own, so it reaches the bundle's copies of the API classes.
 */
package com.zalnoren.mbs.launcher;

import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

public class Launcher {
    static final String SHELL = "com.zalnoren.mbs.launcher.Shell";

    public static void main(String[] args) throws Exception {
        String[] types = new String[0];
        String jar = "target/configtree-1.0.0.jar";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("-types".equals(args[i])) {
                types = args[i + 1].split(",");
            } else if ("-jar".equals(args[i])) {
                jar = args[i + 1];
            }
        }
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", "target/felix-cache");
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("org.osgi.framework.system.packages.extra", "com.zalnoren.mbs.services.db,"
                + "com.zalnoren.mbs.services.backup,com.zalnoren.util.ref,com.zalnoren.util.hash,com.zalnoren.util.common");
        Felix framework = new Felix(config);
        framework.start();
        try {
            BundleContext system = framework.getBundleContext();
            system.registerService(DBManager.class.getName(), new DBManager(), null);
            Bundle bundle = system.installBundle(new File(jar).toURI().toString());
            bundle.start();
            ClassLoader bundleLoader = bundle.adapt(BundleWiring.class).getClassLoader();
            ClassLoader loader = new ClassLoader(bundleLoader) {
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (!name.startsWith(SHELL)) {
                        return super.loadClass(name, resolve);
                    }
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        if (c == null) {
                            try (InputStream in = Launcher.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
                                byte[] b = in.readAllBytes();
                                c = defineClass(name, b, 0, b.length);
                            } catch (Exception e) {
                                throw new ClassNotFoundException(name, e);
                            }
                        }
                        return c;
                    }
                }
            };
            loader.loadClass(SHELL).getMethod("run", BundleContext.class, String[].class, InputStream.class, PrintStream.class)
                    .invoke(null, bundle.getBundleContext(), types, System.in, System.out);
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
