/*
 * Tests the configuration-tree bundle end to end through its OSGi services. Each test gets a new
 * framework and Activator from start, registers Configurable services by type through register,
 * and then calls ConfigTreeAdmin or BackupProvider and checks the trees the configurables hold.
 * Expected trees come from sample, and trees are compared with ConfigNode.equals. Export output is
 * captured in byte arrays and fed back through in, either for import or for listing zip entries.
 * admin looks the service up on every call, because whether it is there depends on the DBManager
 * registration and on the Activator still running.
 */
package com.zalnoren.mbs.impl.services.configtree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.configtree.BaseConfigurable;
import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.configtree.Status;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Runs the bundle's Activator in an embedded Felix with the stand-in DBManager registered, as the
 * platform joins them. One DBManager serves all tests, since ConfigDBUtils keeps its handles.
 */
public class ConfigTreeTest {
    /**
     * Static, so the same instance is used by every test method, unlike the framework and
     * activator, which start rebuilds for each test.
     */
    static final DBManager dbm = new DBManager();

    Felix framework;
    BundleContext ctx;
    /**
     * Kept so a test can unregister the DBManager and later register it again.
     */
    ServiceRegistration dbReg;
    /**
     * Set to null by a test that stops the Activator itself, so that stop does not stop it a
     * second time.
     */
    Activator activator;

    @Before
    public void start() throws Exception {
        Map<String, String> config = new HashMap<>();
        // Felix keeps its bundle cache in this directory, and onFirstInit wipes it when the
        // framework is first initialised, so each test starts with no cached state.
        config.put("org.osgi.framework.storage", "target/felix-test");
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        framework = new Felix(config);
        framework.start();
        ctx = framework.getBundleContext();
        // Registered before Activator.start, so the admin service is already present when a test
        // first asks for it.
        dbReg = ctx.registerService(DBManager.class.getName(), dbm, null);
        activator = new Activator();
        // The Activator is started directly with the framework's own context; it is not installed
        // as a bundle.
        activator.start(ctx);
    }

    @After
    public void stop() throws Exception {
        // A null activator means the test already stopped it.
        if (activator != null) {
            activator.stop(ctx);
        }
        framework.stop();
        // Blocks until the framework has stopped or 10000 ms have passed, so the next test's start
        // does not overlap this shutdown.
        framework.waitForStop(10000);
    }

    ConfigTreeAdmin admin() {
        ServiceReference ref = ctx.getServiceReference(ConfigTreeAdmin.class.getName());
        // Gives null when no ConfigTreeAdmin is registered, which is how the tests see the service
        // being withdrawn.
        return ref == null ? null : (ConfigTreeAdmin) ctx.getService(ref);
    }

    <C extends Configurable> C register(C configurable, Object... props) {
        Hashtable<String, Object> p = new Hashtable<>();
        // The type property is always set from getType(). The pairs in props are added after it,
        // so a pair with this same key would replace it.
        p.put(Configurable.CONFIGURABLE_TYPE, configurable.getType());
        // props is read as key/value pairs. For example, (IS_EXPORT_SUPPORTED, FALSE,
        // IS_IMPORT_SUPPORTED, FALSE) adds two entries. An odd count makes props[i + 1] throw.
        for (int i = 0; i < props.length; i += 2) {
            p.put((String) props[i], props[i + 1]);
        }
        ctx.registerService(Configurable.class.getName(), configurable, p);
        return configurable;
    }

    BaseConfigurable configurable(String type, Object... props) {
        // The anonymous subclass overrides nothing, so it behaves as a plain BaseConfigurable of
        // the given type.
        return register(new BaseConfigurable(type) {}, props);
    }

    /**
     * Builds a new tree on each call, with one root property for each value type the XML export
     * names and a child a holding b, which has port 8080. Tests compare against equal trees, never
     * against the same object.
     */
    static ConfigNode sample(String name) {
        ConfigNode root = new ConfigNode(name);
        root.setProperty("host", "localhost");
        root.setProperty("retries", 3);
        root.setProperty("timeout", 60000L);
        root.setProperty("secure", true);
        root.setProperty("key", new byte[] {1, 2, 3});
        root.setProperty("ratio", 0.5f);
        root.setProperty("load", 1.25d);
        root.setProperty("names", new String[] {"x", "y"});
        ConfigNode a = new ConfigNode("a");
        ConfigNode b = new ConfigNode("b");
        b.setProperty("port", 8080);
        a.addChild(b);
        root.addChild(a);
        return root;
    }

    static InputStream in(ByteArrayOutputStream out) {
        return new ByteArrayInputStream(out.toByteArray());
    }

    static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    ByteArrayOutputStream exportZip(String... types) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zout = new ZipOutputStream(out)) {
            // Wrapped in try so the zip is closed and its central directory is written before out
            // is read.
            admin().exportZip(zout, types, "xml");
        }
        return out;
    }

    static List<String> entries(ByteArrayOutputStream zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zin = new ZipInputStream(in(zip))) {
            // Names are collected in stream order, including the "configuration/" directory entry
            // that the exports write first.
            for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    public void activatorRegistersServicesAndFollowsTheDBManager() throws Exception {
        assertNotNull(ctx.getServiceReference(BackupProvider.class.getName()));
        assertNotNull(admin());
        // Once no DBManager is registered, the admin service is withdrawn; registering the same
        // manager again brings it back.
        dbReg.unregister();
        assertNull(admin());
        dbReg = ctx.registerService(DBManager.class.getName(), dbm, null);
        assertNotNull(admin());
        // Stopping the Activator withdraws both services. The field is nulled so stop skips the
        // second Activator.stop.
        activator.stop(ctx);
        activator = null;
        assertNull(admin());
        assertNull(ctx.getServiceReference(BackupProvider.class.getName()));
    }

    @Test
    public void adminListsAndGivesRegisteredConfigurables() {
        BaseConfigurable net = configurable("net");
        configurable("users");
        // The types are expected in the order of the two registrations made just above.
        assertArrayEquals(new String[] {"net", "users"}, admin().getConfigurableTypes());
        assertSame(net, admin().getConfigurable("net"));
    }

    @Test
    public void exportsWholeTreeAndPathAsXmlAndBin() throws Exception {
        configurable("net").setConfig(sample("net"));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        assertEquals(Status.SUCCESS, admin().exportConfig("net", xml, "xml").getStatusCode());
        String text = xml.toString("UTF-8");
        // Every value is written with its type name. byte[] is written as a comma-separated hex
        // list and String[] as items joined by ", ". The port property of the nested b node must
        // also appear.
        for (String property : new String[] {"key=\"host\" value=\"localhost\" type=\"string\"",
                "key=\"retries\" value=\"3\" type=\"int\"", "key=\"timeout\" value=\"60000\" type=\"long\"",
                "key=\"secure\" value=\"true\" type=\"boolean\"", "key=\"key\" value=\"0x01, 0x02, 0x03\" type=\"byte[]\"",
                "key=\"ratio\" value=\"0.5\" type=\"float\"", "key=\"load\" value=\"1.25\" type=\"double\"",
                "key=\"names\" value=\"x, y\" type=\"string[]\"", "key=\"port\" value=\"8080\" type=\"int\""}) {
            assertTrue(text, text.contains(property));
        }
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        // Exporting with path {"a", "b"} writes only node b. The status names the configurable
        // type joined with the path by "/", here "net" + "a" + "b" gives "net/a/b".
        Status status = admin().exportConfig("net", sub, "xml", new String[] {"a", "b"});
        assertEquals("net/a/b", status.getConfigurableType());
        // The exact output is shown: no XML declaration, a two-space indent and CRLF line ends.
        assertEquals("<config name=\"b\">\r\n  <property key=\"port\" value=\"8080\" type=\"int\"/>\r\n</config>\r\n",
                sub.toString("UTF-8"));

        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        assertEquals(Status.SUCCESS, admin().exportConfig("net", bin, "bin").getStatusCode());
        // The bin format must read back, through BinUtils.fromBin, as a tree equal to the one
        // exported, and a path export as the subtree at that path.
        assertEquals(sample("net"), BinUtils.fromBin(in(bin)));
        bin.reset();
        admin().exportConfig("net", bin, "bin", new String[] {"a"});
        assertEquals(sample("net").getChild("a"), BinUtils.fromBin(in(bin)));
        // One extra property makes two trees unequal, while equal trees give equal hash codes and
        // survive a toMap/setMap round trip.
        ConfigNode wider = sample("net");
        wider.setProperty("extra", 1);
        assertFalse(sample("net").equals(wider));
        assertEquals(sample("net").hashCode(), sample("net").hashCode());
        ConfigNode fromMap = new ConfigNode("net");
        fromMap.setMap(sample("net").toMap());
        assertEquals(sample("net"), fromMap);

        ConfigNode big = new ConfigNode("big");
        big.setProperty("text", "x".repeat(20000));
        configurable("big").setConfig(big);
        // This stream throws on the first byte written to it.
        OutputStream full = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        // The IOException from the stream comes back as a FAIL status; export does not throw it.
        assertEquals(Status.FAIL, admin().exportConfig("big", full, "xml").getStatusCode());
    }

    @Test
    public void importsXmlAndBinToRootAndPath() throws Exception {
        configurable("net").setConfig(sample("net"));
        BaseConfigurable copy = configurable("copy");
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        admin().exportConfig("net", bin, "bin");
        // A bin import to the root replaces the whole tree of "copy" with the exported tree, whose
        // root is still named "net".
        assertEquals(Status.SUCCESS, admin().importConfig("copy", in(bin), "bin").getStatusCode());
        assertEquals(sample("net"), copy.getConfig());

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        admin().exportConfig("net", xml, "xml");
        // Importing under path {"x"} adds the imported root as a child of x, under its own name,
        // so it is read back at {"x", "net"}.
        assertEquals(Status.SUCCESS, admin().importConfig("copy", in(xml), "xml", new String[] {"x"}).getStatusCode());
        assertEquals(sample("net"), copy.getConfig(new String[] {"x", "net"}));
    }

    @Test
    public void exportsZipOfGivenAndAllTypes() throws Exception {
        configurable("net").setConfig(sample("net"));
        configurable("users");
        // One export gives the directory entry followed by one "<type>.xml" entry for each type.
        assertEquals(Arrays.asList("configuration/", "configuration/net.xml"), entries(exportZip("net")));
        // A null type list exports every registered type. "users" has no config set and still gets
        // an entry, so the result is the directory plus two files.
        List<String> all = entries(exportZip((String[]) null));
        assertEquals(3, all.size());
        assertTrue(all.containsAll(Arrays.asList("configuration/net.xml", "configuration/users.xml")));
    }

    @Test
    public void importsZipOfGivenAndAllTypes() throws Exception {
        BaseConfigurable net = configurable("net");
        BaseConfigurable users = configurable("users");
        net.setConfig(sample("net"));
        users.setConfig(sample("users"));
        ByteArrayOutputStream zip = exportZip((String[]) null);
        // Both trees are emptied so that the imports below can be seen to restore them.
        net.setConfig(new ConfigNode("net"));
        users.setConfig(new ConfigNode("users"));

        Status[] statuses = admin().importZip(new ZipInputStream(in(zip)), new String[] {"net"}, "xml");
        // There is one status for each type imported; "users" was in the zip but not in the list,
        // so it stays empty.
        assertEquals(1, statuses.length);
        assertTrue(statuses[0].isOK());
        assertEquals(sample("net"), net.getConfig());
        assertEquals(new ConfigNode("users"), users.getConfig());

        // A new ZipInputStream is needed because the first one was read to its end. A null list
        // imports every entry.
        admin().importZip(new ZipInputStream(in(zip)), null, "xml");
        assertEquals(sample("users"), users.getConfig());
    }

    /** Exposes the protected createConfig, as a configurable's own code calls it. */
    static class Persisted extends BaseConfigurable {
        Persisted(String type) {
            super(type);
        }

        ConfigNode create(String... path) throws CftException {
            // Exposes the protected createConfig to the test.
            return createConfig(path);
        }
    }

    @Test
    public void baseConfigurableKeepsItsChangesInTheDB() throws Exception {
        Persisted persisted = register(new Persisted("persist"));
        // Creates the path a/b level by level, so that a property can then be set on b.
        persisted.create("a", "b");
        persisted.setProperty(new String[] {"a", "b"}, "port", 8080);
        persisted.create("gone");
        persisted.removeConfig(new String[] {"gone"});
        // Setting node c at path {"a"} adds c as a child of a next to b. It does not replace a, as
        // the checks of b's port and of c below show.
        persisted.setConfig(new String[] {"a"}, new ConfigNode("c"));
        // Called before the reads, so the checks below see the tree as restored() leaves it after
        // the writes above.
        persisted.restored();

        ConfigNode a = persisted.getConfig(new String[] {"a"});
        assertEquals(8080, a.getChild("b").getProperty("port"));
        assertNotNull(a.getChild("c"));
        assertNull(persisted.getConfig(new String[] {"gone"}));
        // With 0 as the last argument, node a comes back with no children, though it holds both b
        // and c.
        assertEquals(0, persisted.getConfig(new String[] {"a"}, 0).getChildrenCount());

        // A value written straight into the "configtree" store at legacy/x/props/k, with type code
        // 2 and a String value, is read by a "legacy" configurable registered afterwards as
        // property k of node x. This shows the layout: type, node path, "props", key.
        dbm.getCustomDB("configtree", true).setValue(new String[] {"legacy", "x", "props", "k"}, "v", (byte) 2);
        assertEquals("v", configurable("legacy").getConfig(new String[] {"x"}).getProperty("k"));
    }

    @Test
    public void memoryConfigurableChangesItsTreeAndReportsEachChange() throws Exception {
        List<String> events = new ArrayList<>();
        MemoryConfigurable memory = new MemoryConfigurable("memory") {
            public void configurationUpdated(String[] path, int eventType) {
                // Records each event as "<eventType>:<path>" so the whole order can be checked at
                // once.
                events.add(eventType + ":" + ConfigUtils.treeToPath(path));
            }
        };
        // An empty path means the top level, so this adds node a there.
        memory.setConfig(new String[0], new ConfigNode("a"));
        memory.setProperty(new String[] {"a"}, "k", "v");
        assertEquals("v", memory.getProperty(new String[] {"a"}, "k"));
        // Replacing a with a new empty node drops its property k.
        memory.setConfig(new String[0], new ConfigNode("a"));
        assertNull(memory.getProperty(new String[] {"a"}, "k"));
        memory.removeConfig(new String[] {"a"});
        assertNull(memory.getConfig(new String[] {"a"}));
        // Traced from the calls above: adding a gives 0, setting a property gives 2, replacing a
        // gives 1 then 0, and removing it gives 1.
        assertEquals(Arrays.asList("0:a", "2:a", "1:a", "0:a", "1:a"), events);
    }

    @Test
    public void restoreBringsBackedUpDataBackAndRefusesNewerVersions() throws Exception {
        // A one-element array, so the anonymous subclass can count the calls.
        int[] restores = {0};
        BaseConfigurable net = register(new BaseConfigurable("net") {
            public void restored() {
                restores[0]++;
                super.restored();
            }
        });
        net.setConfig(sample("net"));
        configurable("unused");
        BackupProvider backup = (BackupProvider) ctx.getService(ctx.getServiceReference(BackupProvider.class.getName()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        backup.backup(out);
        net.setConfig(new ConfigNode("net"));

        // A data version of "2" is refused: restore returns false and leaves net with the emptied
        // tree.
        assertFalse(backup.restore(in(out), "2"));
        assertEquals(new ConfigNode("net"), net.getConfig());
        // With the provider's own version, the backed-up tree comes back and restored() runs
        // exactly once on net.
        assertTrue(backup.restore(in(out), backup.getDataVersion()));
        assertEquals(sample("net"), net.getConfig());
        assertEquals(1, restores[0]);
        assertNotNull(admin());

        try {
            // The backup is cut to 60 bytes, so restore throws IOException; the admin service must
            // still be registered afterwards.
            backup.restore(new ByteArrayInputStream(Arrays.copyOf(out.toByteArray(), 60)), "1");
            fail();
        } catch (IOException expected) {
        }
        assertNotNull(admin());
    }

    static class Celsius {
        final double degrees;

        Celsius(double degrees) {
            this.degrees = degrees;
        }

        public boolean equals(Object o) {
            // Compares degrees with ==, so assertEquals can match a Celsius value read back from
            // the tree with a new one.
            return o instanceof Celsius && ((Celsius) o).degrees == degrees;
        }

        public int hashCode() {
            return Double.hashCode(degrees);
        }
    }

    /**
     * Maps Celsius to the config type name "celsius". As text the value is Double.toString, so
     * 21.5 is written as "21.5" and parsed back; in the binary form it is the 8 bytes of
     * writeDouble and readDouble.
     */
    static class CelsiusFactory implements ObjectFactory {
        public String[] getSupportedTypes() {
            return new String[] {"celsius"};
        }

        public boolean isSupported(String type) {
            return "celsius".equals(type);
        }

        public String getTypeName(Class cls) {
            // Gives null for any class other than Celsius.
            return cls == Celsius.class ? "celsius" : null;
        }

        public String getConfigTypeName(Object value) {
            return value instanceof Celsius ? "celsius" : null;
        }

        public String toString(Object value, String configType) {
            return Double.toString(((Celsius) value).degrees);
        }

        public Object parse(String value, String configType) {
            return new Celsius(Double.parseDouble(value));
        }

        public void writeObject(String type, Object value, DataOutput out) throws IOException {
            out.writeDouble(((Celsius) value).degrees);
        }

        public Object readObject(String type, DataInput in) throws IOException {
            return new Celsius(in.readDouble());
        }
    }

    @Test
    public void customObjectFactoryServiceHandlesItsValueClass() throws Exception {
        // The factory is registered as a service before the Celsius value is set and read back.
        ctx.registerService(ObjectFactory.class.getName(), new CelsiusFactory(), null);
        BaseConfigurable room = configurable("room");
        room.setConfig(new ConfigNode("room"));
        // A null path sets the property on the root.
        room.setProperty(null, "temperature", new Celsius(21.5));
        room.restored();
        // The value read after restored() must again be a Celsius equal to the one set, not its
        // text.
        assertEquals(new Celsius(21.5), room.getConfig().getProperty("temperature"));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        admin().exportConfig("room", xml, "xml");
        assertTrue(xml.toString("UTF-8").contains("key=\"temperature\" value=\"21.5\" type=\"celsius\""));
    }

    @Test
    public void debugLevelIsSwitchedOnByItsProperty() throws Exception {
        // The switch is the system property named LOG_PID followed by ".CONFIG_LEVEL".
        String key = Logger.LOG_PID + ".CONFIG_LEVEL";
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setProperty(key, "true");
        System.setErr(new PrintStream(log, true));
        // The finally puts System.err back and clears the property even if getConfig throws, so no
        // later test runs with debug on.
        try {
            configurable("logged").getConfig();
        } finally {
            System.setErr(err);
            System.clearProperty(key);
        }
        // With the property set, the first getConfig of a new configurable writes "[db] openDB()"
        // to System.err.
        assertTrue(log.toString(), log.toString().contains("[db] openDB()"));
        // Once the property is cleared, isDebugOn(CONFIG_LEVEL) gives false.
        assertFalse(Logger.isDebugOn(Logger.CONFIG_LEVEL));
    }

    @Test
    public void refusesUnknownFormatsAndMissingOrClosedConfigurables() throws Exception {
        configurable("net").setConfig(sample("net"));
        // Both support flags are false, given as service properties of the registration.
        configurable("sealed", Configurable.IS_EXPORT_SUPPORTED, Boolean.FALSE, Configurable.IS_IMPORT_SUPPORTED, Boolean.FALSE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An unknown format fails before anything is written, so out stays empty.
        assertEquals(Status.FAIL, admin().exportConfig("net", out, "txt").getStatusCode());
        assertEquals(0, out.size());
        // An import in an unknown format fails and leaves the tree of net as it was.
        assertEquals(Status.FAIL, admin().importConfig("net", in("<config name=\"net\"/>"), "txt").getStatusCode());
        assertEquals(sample("net"), admin().getConfigurable("net").getConfig());

        Status missing = admin().exportConfig("nope", out, "xml");
        assertEquals(Status.FAIL, missing.getStatusCode());
        // A type with no configurable fails with this exact message; the import below fails too
        // and creates no configurable.
        assertEquals("No such configurable: nope", missing.getErrors()[0].getMessage());
        assertEquals(Status.FAIL, admin().importConfig("nope", in("<config name=\"nope\"/>"), "xml").getStatusCode());
        assertNull(admin().getConfigurable("nope"));

        // Closed configurables give NOT_SUPPORTED, both alone and in a zip export that names them.
        // An all-types zip leaves them out, so it has only net.xml.
        assertEquals(Status.NOT_SUPPORTED, admin().exportConfig("sealed", out, "xml").getStatusCode());
        assertEquals(Status.NOT_SUPPORTED, admin().exportZip(new ZipOutputStream(out), new String[] {"sealed"}, "xml")[0].getStatusCode());
        assertEquals(Arrays.asList("configuration/", "configuration/net.xml"), entries(exportZip((String[]) null)));
        assertEquals(Status.NOT_SUPPORTED, admin().importConfig("sealed", in("<config name=\"sealed\"/>"), "xml").getStatusCode());
    }

    @Test
    public void reportsWhereImportedContentIsWrong() {
        BaseConfigurable parsed = configurable("parsed");
        // The tag is closed wrongly on the third line of the input, and the error message gives
        // "line: 3".
        CftError malformed = admin().importConfig("parsed", in("<config name=\"net\">\n<config name=\"a\">\n</conf>"), "xml").getErrors()[0];
        assertTrue(malformed.getMessage(), malformed.getMessage().contains("line: 3"));

        // The innermost config has no name, and the error path is made of its named ancestors, net
        // then a.
        Status unnamed = admin().importConfig("parsed", in("<config name=\"net\"><config name=\"a\"><config/></config></config>"), "xml");
        assertEquals(Status.FAIL, unnamed.getStatusCode());
        assertArrayEquals(new String[] {"net", "a"}, unnamed.getErrors()[0].getPath());

        // An int property whose value cannot be parsed is reported with its key and its raw text.
        CftError badValue = admin().importConfig("parsed", in("<config name=\"net\"><property key=\"port\" type=\"int\" value=\"eighty\"/></config>"), "xml").getErrors()[0];
        assertEquals("port", badValue.getProperty());
        assertEquals("eighty", badValue.getStringValue());
        // None of the three failed imports left a config on "parsed".
        assertNull(parsed.getConfig());

        // Input that is not a zip gives one FAIL status whose message is "Invalid Zip".
        Status[] notZip = admin().importZip(new ZipInputStream(in("not a zip")), null, "xml");
        assertEquals(Status.FAIL, notZip[0].getStatusCode());
        assertEquals("Invalid Zip", notZip[0].getErrors()[0].getMessage());
    }
}
