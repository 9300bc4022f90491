/*
 * Persists configuration trees of ConfigNode objects in named databases from a DBManager, and
 * writes those databases to a zip stream for backup and restore. Open databases are cached by name
 * in a static map; public entry points lock on the class and reach a database through open or
 * checkDB. Paths are String arrays, extended by one or two slots using the template arrays, and
 * the new slots are then set to "props", a property key, "type" or "value". A separate database,
 * alldbs, keeps one node per database name, and backup reads those names to decide which databases
 * to write.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.common.PropertyUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The ConfigDBUtils class provides utilities for MBS database operations. The
 * class contains methods for loading, storing and deleting configuration
 * objects to the database.
 */
public class ConfigDBUtils {
  /**
   * Passed to Logger by isDebugOn and debug, so every message from this class uses the same level.
   */
  public static final int LOG_LEVEL = 2;
  /** Name of the configuration tree node with all properties. */
  public static final String PROPERTIES_NODE = "props";
  /** Name of the node with the type part of a property. */
  public static final String PROPERTY_TYPE_NODE = "type";
  /** Name of the node with the value part of a property. */
  public static final String PROPERTY_VALUE_NODE = "value";
  
  /** Templates used to extend a path by one or two elements for database operations */
  public static String [] EMPTY_CONFIG_TREE = new String[] {""};
  /**
   * Handed to combineTree to get a path two elements longer; updateConfigProperty then fills the
   * two new slots with "props" and the key.
   */
  public static String [] EMPTY_PROPERTIES_TREE = new String[] {"", ""};
  
  /** Contains the opened database instances by database name. */
  private static Map dbMap = new HashMap();
  /** Weak references to the configurables registered for backup, by database name. */
  private static Map dbBackupMap = new HashMap();
  
  /**
   * Opened lazily by setBackup and backup, and reopened whenever it is null or closed; its node
   * names are the database names that backup writes.
   */
  static DB alldbs;
  /**
   * Must be set before open is used, or open throws IOException; backup, close and
   * disposeConfigurable also go through it.
   */
  public static DBManager dbm;
  static final int VERSION = 1;
  /**
   * Used both as the custom database name and as its zip entry name, and restore keeps this
   * database out of dbMap.
   */
  static final String ALL_DBS = "configtree.alldbs";
  /**
   * While true, close returns at once and releases nothing.
   */
  public static boolean restore = false;
  
  /**
   * Returns the cached database unless it has been closed; otherwise it takes one from dbm and
   * caches it. A newly obtained database with no top-level entries is filled from the subtree of
   * the same name in the shared "configtree" database. For example, open("Rule") on an empty
   * database loads ["Rule"] from "configtree" and saves it under ["Rule"].
   */
  synchronized public static DB open(String dbName) throws IOException{
    if(isDebugOn()) debug("openDB()");
    
    DB db = (DB)dbMap.get(dbName);
    if(db != null && !db.isClosed()) return db;
    if(dbm != null) {
      db = dbm.getCustomDB(dbName, true);
      if(db.list(null, (byte) 0).length == 0){
        // convert the data from the old common configtree database
        DB ctdb = dbm.getCustomDB("configtree", true);
        String []path = new String[] {dbName};
        ConfigNode n = ConfigDBUtils.loadNode(ctdb, path);
        // The subtree is copied only when it has children; a save failure is logged, and the
        // database is still cached and returned.
        if(n != null && n.getChildrenCount() > 0){
          try{
            ConfigDBUtils.saveNode(db, path, n);
          }catch (CftException e){
            Logger.error(1, "DB is not converted!", e);
          }
        }
        // The shared database is needed only for the copy, so it is handed back to dbm here.
        dbm.ungetCustomDB(ctdb);
      }
      // This replaces any closed instance cached under the same name.
      dbMap.put(dbName, db);
      return db;
    }else {
      throw new IOException("DBManager is not available!");
    }
  }
  
  /**
   * Registers the configurable whose database should be included in the backup.
   *
   * @param dbName the database name
   * @param cft the configurable that uses the database
   */
  synchronized public static void setBackup(String dbName, BaseConfigurable cft){
    //check if alldb was previously closed
    if(alldbs != null && alldbs.isClosed())
      alldbs = null;
    // The first time alldbs is opened, it is seeded through initAllDBs with every alias that dbm
    // reports.
    if(alldbs == null && dbm != null){
      try{
        alldbs = dbm.getCustomDB(ALL_DBS, true);
        initAllDBs(alldbs, dbm.listCustomDBAliases());
      }catch (IOException ioExc){
        Logger.error(1, "Error opening alldbs!", ioExc);
      }
    }
    
    if(alldbs != null){
      try{
        // Adds a node for dbName if none exists yet, so later backups include this database even
        // after its configurable is gone.
        initNode(new String[]{dbName}, alldbs);
      }catch (IOException ioExc){
        Logger.error(1, "Error saving alldbs!", ioExc);
      }
    }
    // Held weakly so that registering does not keep the configurable alive; restore calls
    // restored() on it only while it can still be reached.
    dbBackupMap.put(dbName, new WeakReference (cft));
  }
  
  /**
   * Drops the backup registration and hands the cached database back to dbm; the name stays in
   * alldbs, so later backups still include the database.
   */
  synchronized public static void disposeConfigurable(String dbName){
    dbBackupMap.remove(dbName);
    DB db = (DB) dbMap.remove(dbName);
    if(db != null && dbm !=null) try{
      dbm.ungetCustomDB(db);
    }catch (IOException ioExc){
      Logger.warning(LOG_LEVEL, "Error closing db: "+dbName, ioExc);
    }
  }
  
  /**
   * Writes one zip entry per database, named after it and filled by DB.backup. Registered
   * databases go first, then any name listed in alldbs that has not been written yet, and alldbs
   * itself goes last. A database that is not cached is fetched from dbm and released right after
   * it is written.
   */
  synchronized static public void backup(OutputStream out) throws IOException{
    ZipOutputStream zout = new ZipOutputStream(out);
    String key = null;
    ZipEntry entry = null;
    DB db = null;
    HashMap backedup = new HashMap();
    boolean notcached = false;
    
    //backup the registered databases
    if(dbBackupMap.size() > 0){
      for(Iterator keys = dbBackupMap.keySet().iterator()
      ; keys.hasNext(); ){
        entry = new ZipEntry(key = (String)keys.next());
        db = (DB)dbMap.get(key);
        // notcached records whether the database came from dbm just for this backup; a cached
        // database stays open for its owner.
        if(notcached = db == null)
          db = dbm.getCustomDB(key);
        if(db != null) try{
          zout.putNextEntry(entry);
          db.backup(zout);
        } finally{
          if(notcached)
            dbm.ungetCustomDB(db);
          // Recording the name makes the alldbs pass below skip this database, so it is not
          // written twice.
          backedup.put(key, key);
        }
        else
          Logger.error(1, "Error saving db: "+key+". The DB does not exist!", null);
        zout.closeEntry();
      }
      
    }
    
    if(dbm != null){
      if(alldbs==null || alldbs.isClosed()){
        alldbs = dbm.getCustomDB(ALL_DBS, true);
        initAllDBs(alldbs, dbm.listCustomDBAliases());
      }
      // The node names stored in alldbs are database names, so each one found here becomes a zip
      // entry.
      String aliases[] = alldbs.list(new String[0], (byte) 2);
      for(int i=0; i<aliases.length; i++){
        if(backedup.get(aliases[i]) == null){
          db = (DB) dbMap.get(aliases[i]);
          if(notcached = db == null)
            db = dbm.getCustomDB(aliases[i]);
          if(db != null) try{
            entry = new ZipEntry(aliases[i]);
            zout.putNextEntry(entry);
            db.backup(zout);
          } finally {
            if(notcached)
              dbm.ungetCustomDB(db);
          }
          else
            Logger.error(1, "Error saving db: "+aliases[i]+". The DB does not exist!", null);
          zout.closeEntry();
        }
      }
      
      entry = new ZipEntry(ALL_DBS);
      zout.putNextEntry(entry);
      alldbs.backup(zout);
      zout.closeEntry();
    }
    // finish completes the zip data without closing out, so the caller still owns and closes the
    // stream.
    zout.flush();
    zout.finish();
  }
  
  /**
   * Cleared after the first seeding of an empty alldbs, so seeding happens at most once while this
   * class stays loaded.
   */
  static boolean initAllDBs = true;
  
  /**
   * Initiates the newly crated alldb, to contain the databases that
   * are present in MBS but doesn't have been accessed in the current or
   * previous executions.
   * 
   * Problem:
   * In order to list all the databases in MBS (queried in alldb) when backup
   * is being performed (also restore), after the first backup (if the alldbs wasn't there)
   * the alldb will contain the list of used DBs in this session. If NO databases have been
   * used in the current session, then the the backup will not be complete an restore will
   * nor succeed. To avoid this, a list of implicitly used DBs is written on the first
   * initialization of a new alldb.
   * The names of these DBs are listed either in the <tt>allNames</tt> array
   * or in the <tt>mbs.configtree.alldbNames</tt> property as a comma separated list.
   * <p>This initialization should occur once.
   *
   * @param alldbs the newly created alldbs.
   * @param allAliases the aliases of all db, present in MBS FS.
   * @throws IOException 
   */
  static void initAllDBs(DB alldbs, String [] allAliases) throws IOException {
    if(initAllDBs){
      String [] stored = alldbs.list(new String [0], (byte) 2);
      // Seeding happens only when alldbs has no entries yet. For example, with aliases {"Rule",
      // "Foo"}, only "Rule" is added from allNames, and "Foo" is added only if the property names
      // it.
      if(stored.length == 0){
        String [] name = new String[1];
        nextFile: for(int i=0; i<allNames.length; i++){
          for(int j=0; j<allAliases.length; j++){
            if(allNames[i].equals(allAliases[j])){
              // Clears the matched slot in the caller's array, so a name that also appears in the
              // property list is not matched a second time.
              allAliases[j] = null;
              name[0] = allNames[i];
              initNode(name, alldbs);
              continue nextFile;
            }
          }
        }
        
        initAllDBs = false;
        // The property holds names separated by commas or spaces, so "A, B" gives the tokens A and
        // B; a name is added only if it is also among the aliases.
        String alldbNames = PropertyUtils.getProperty(Activator.bc, "mbs.configtree.alldbNames");
        if (alldbNames != null){
          StringTokenizer tokens = new StringTokenizer(alldbNames, ", ");
          nextNameInProps: 
          while (tokens.hasMoreElements()){
            name[0] = tokens.nextToken();
            for(int j=0; j<allAliases.length; j++){
              if(name[0].equals(allAliases[j])){
                allAliases[j] = null;
                initNode(name, alldbs);
                continue nextNameInProps;
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Initializes a new tree node in the given db.
   * @param name the new node name
   * @param db the db where this node should be placed
   * @throws IOException
   */
  static void initNode(String [] name, DB db) throws IOException {
    // Writes the value 0 only when the node is not valid yet, so calling this again leaves an
    // existing node unchanged.
    DBNode node = db.getNode(name);
    if(!node.isValid()){
      db.setValue(name, 0);
    }
  }
  
  /**
   * Reads the entries in order and treats each entry name as a database name, using the dbm
   * argument rather than the static field. The lock is held for one entry at a time, so other
   * calls can run between databases. A database opened here stays cached, except alldbs, only
   * when a configurable is registered for it; that configurable is told through restored() once
   * the lock is released, and any other database opened here is handed back to dbm.
   */
  static public void restore(InputStream in, int version, DBManager dbm) throws IOException{
      ZipInputStream zin = new ZipInputStream(in);
      ZipEntry ze = null;
      String dbName = null;
      DB db = null;
      BaseConfigurable cft = null;
      boolean unget = false;
      WeakReference bcRef = null;
      while((ze = zin.getNextEntry()) != null){
        //only one DB can be restored at a time; the class is the same monitor the synchronized
        //static methods use
        synchronized(ConfigDBUtils.class){
          dbName = ze.getName();
          cft = null;
          unget = false;
          db = (DB)dbMap.get(dbName);
          if(db == null){
            db = dbm.getCustomDB(dbName, true);
            //do not add alldbs in the map
            if(!dbName.equals(ConfigDBUtils.ALL_DBS))
              dbMap.put(dbName, db);
            unget = true;
          }
          if(db != null){
            //read to data
            db.restore(zin);
            //initialize the configurable
            bcRef = (WeakReference)dbBackupMap.get(dbName);
            if(bcRef != null) cft = (BaseConfigurable) bcRef.get();
          }
          //a database opened here without a configurable is released below
          if(cft == null && unget)
            dbMap.remove(dbName);
        }
        // restored() runs outside the lock, so the configurable can call back into this class.
        if(cft != null)
          cft.restored();
        else if(unget)
          dbm.ungetCustomDB(db);
      }
  }
  
  /**
   * Hands every cached database and alldbs back to dbm and clears both maps; an exception for one
   * database is printed and the loop moves on.
   */
  synchronized static public void close(){
    if(restore)
      return;
    for(Iterator it = dbMap.values().iterator(); it.hasNext();){
      DB db = (DB) it.next();
      if(db != null) try{
        if(isDebugOn())
          debug("closeDB()");
        dbm.ungetCustomDB(db);
        db = null;
      }catch (Exception e){
        e.printStackTrace();
      }
    }
    dbMap.clear();
    dbBackupMap.clear();
    if(alldbs != null) try{
      dbm.ungetCustomDB(alldbs);
    }catch (Exception e){
      e.printStackTrace();
    }
    alldbs = null;
  }
  
  /**
   * Test whether the given configuration object persists in the
   * database.
   * 
   * @param dbName the database name
   * @param tree the name of this configuration tree node, or full path of
   *          configuration tree node
   * @return true if the configuration exist in DB.
   */
  synchronized public static boolean hasConfig(String dbName, String[] tree) {
    // Any exception, including the IllegalArgumentException raised for a null path, makes the
    // result false.
    if(isDebugOn()){
      debug("hasConfig("+ConfigUtils.treeToPath(tree)+")");
    }
    try {
      DB db = checkDB(dbName);
      return isPresent(db, tree);
    }catch (Exception ioe){
      return false;
    }
  }
  
  /**
   * Tries to load the specified <tt>ConfigNode</tt>.
   * 
   * @param dbName the database name
   * @param tree the configuration tree node name
   * @return the loaded <tt>ConfigNode</tt>
   * @throws IOException
   */
  synchronized public static ConfigNode loadConfig(String dbName, String[] tree) throws IOException {
    // Stays null when the path is absent, so a missing configuration yields null rather than an
    // exception.
    ConfigNode result = null;
    if(isDebugOn()){
      debug("loadConfig("+ConfigUtils.treeToPath(tree)+")");
    }
    DB db = checkDB(dbName);
    if (isPresent(db, tree)){
      result = ConfigDBUtils.loadNode(db, tree);
    }
    return result;
  }
  
  /**
   * Stores the specified <tt>ConfigNode</tt>.
   * 
   * @param dbName the database name
   * @param tree the path of the node where the configNode should be saved.
   * @param node the ConfigNode that should be saved
   * @throws IOException
   * @throws CftException if a property can not be stored
   */
  synchronized public static void saveConfig(String dbName, String[] tree, ConfigNode node)
      throws IOException, CftException {
    // The existing subtree is deleted first; a null node therefore just removes the configuration,
    // while any other node is written fresh.
    if(isDebugOn()){
      debug("saveConfig("+ConfigUtils.treeToPath(tree)+") "
          + (node==null? "NULL node":""));
    }
    DB db = checkDB(dbName);
    if(isPresent(db, tree))
      db.delete(tree);
    if(node == null)
      return;
    ConfigDBUtils.saveNode(db, tree, node);
  }
  
  /**
   * Replaces the whole the specified <tt>ConfigNode</tt>.
   * 
   * @param dbName the database name
   * @param parentTree the parent path
   * @param node the ConfigNode that should be saved
   * @throws IOException
   * @throws CftException if a property can not be stored
   */
  synchronized public static void replaceConfig(String dbName, String[] parentTree
                                                , ConfigNode node) throws IOException, CftException{
    // The target path is parentTree plus the node's name; for example, ["Rule"] with node "r1"
    // saves under ["Rule", "r1"].
    if(isDebugOn()){
      debug("replaceConfig("+ConfigUtils.treeToPath(parentTree)+", "+node.getName()+")");
    }
    String[] configTree = ConfigUtils.combineTree(parentTree, EMPTY_CONFIG_TREE);
    configTree[configTree.length - 1] = node.getName();
    ConfigDBUtils.saveConfig(dbName, configTree, node);
  }
  
  /**
   * Removes the specified <tt>ConfigNode</tt>.
   * 
   * @param dbName the database name
   * @param tree the resource path of the configNode that should be removed
   * @throws IOException
   */
  synchronized public static void deleteConfig(String dbName, String[] tree) throws IOException {
    // Deleting a path that does not exist does nothing.
    if(isDebugOn()){
      debug("deleteConfig("+ConfigUtils.treeToPath(tree)+")");
    }
    DB db = checkDB(dbName);
    if (isPresent(db, tree)){
      db.delete(tree);
    }
  }
  
  /**
   * Updates the value of the specified property.
   * 
   * @param dbName the database name
   * @param tree the configuration tree node that contains the property
   * @param key the name of the property to update
   * @param value the new value for the property or <tt>null</tt> to remove
   *          the property.
   * @throws IOException
   * @throws CftException if the value can not be stored
   */
  synchronized public static void updateConfigProperty(String dbName, String[] tree,
                                                       String key, Object value) throws IOException, CftException {
    // The property lives at tree + "props" + key; for example, tree ["Rule", "r1"] with key "k"
    // gives ["Rule", "r1", "props", "k"]. A null value deletes that node instead of writing it.
    String [] propertyTree = ConfigUtils.combineTree(tree, EMPTY_PROPERTIES_TREE);
    propertyTree[propertyTree.length - 2] = PROPERTIES_NODE;
    propertyTree[propertyTree.length - 1] = key;
    if(value == null){
      if(isDebugOn()){
        debug("deleteProperty("+ConfigUtils.treeToPath(propertyTree)+")");
      }
      DB db = checkDB(dbName);
      if(isPresent(db, propertyTree)){
        db.delete(propertyTree);
      }
    }else{
      if(isDebugOn()){
        debug("setProperty("+ConfigUtils.treeToPath(propertyTree)+")");
      }
      DB db = checkDB(dbName);
      ConfigDBUtils.saveProperty(db, propertyTree, key, value);
    }
  }
  
  /**
   * Shared by every entry point so that each one fails with IOException when no database can be
   * obtained.
   */
  private static DB checkDB(String dbName) throws IOException{
    DB db = open(dbName);
    if(db == null)
      throw new IOException("No DB!");
    return db;
  }
  
  /**
   * @param dbName the database name
   * @param tree the path of the tree node which children have to be returned
   * @return the names of the children
   * @throws IOException
   */
  static public String[] getChildNames(String dbName, String[] tree) throws IOException {
    // Unlike the other methods, the database name is put in front of tree before lookup; null is
    // returned when that path is absent.
    DB db = checkDB(dbName);
    String [] treePath = ConfigUtils.combineTree(new String []{dbName}, tree);
    if (isPresent(db, treePath)){
      return db.list(treePath, (byte) 0);
    }else{
      return null;
    }
  }
  
  /**
   * Saves a <tt>ConfigNode</tt> in the given tree node.
   * @param db
   * @param tree the tree path where this configuration belongs to
   * @param configNode the <tt>ConfigNode</tt> to be saved
   * @throws IOException
   * @throws CftException if the stored object has errors
   */
  private static void saveNode(DB db, String[] tree, ConfigNode configNode) throws IOException, CftException {
    // A null node is rejected before anything is written.
    if(configNode == null){
      String msg = "Can not save NULL ConfigNode in DB for "
      +ConfigUtils.treeToPath(tree);
      throw new IOException(msg);
    }
    //delete first to remove everything from the old node
    db.setValue(tree, null, (byte) 0);
    
    if(isDebugOn()){
      debug("   saveNode("+ConfigUtils.treeToPath(tree)+")");
    }
    // Properties are written under tree + "props", and each child is written directly under tree
    // by its own name; loadNode reads the same layout.
    String [] configTree = ConfigUtils.combineTree(tree, EMPTY_CONFIG_TREE);
    configTree[configTree.length - 1] = PROPERTIES_NODE;
    String[] propertyTree = null;
    for (Iterator it = configNode.keys().iterator(); it.hasNext();){
      // The property path is built only when the node has at least one key, and its last slot is
      // reused for each key.
      if(propertyTree == null)
        propertyTree = ConfigUtils.combineTree(configTree, EMPTY_CONFIG_TREE);
      String key = (String)it.next();
      Object value= configNode.getProperty(key);
      propertyTree[propertyTree.length - 1] = key;
      saveProperty(db, propertyTree, key, value);
    }
    
    for (Iterator it = configNode.childrenEntries().iterator(); it.hasNext();){
      Map.Entry e = (Map.Entry) it.next();
      String childName = (String) e.getKey();
      ConfigNode child = (ConfigNode) e.getValue();
      // The last slot of the same array is overwritten for each child, and each recursive call
      // uses it before the next iteration changes it.
      configTree[configTree.length-1] = childName;
      saveNode(db, configTree, child);
    }
  }
  
  /**
   * Loads a <tt>ConfigNode</tt> from the database.
   * @param db
   * @param tree the configuration tree that should be loaded
   * @see com.zalnoren.mbs.services.configtree.ConfigNode
   */
  private static ConfigNode loadNode(DB db, String[] tree) throws IOException{
    // Rebuilds the layout that saveNode writes. The node name is the last path element, the
    // children of "props" become properties, and every other child becomes a child node loaded
    // recursively.
    String [] configTree = ConfigUtils.combineTree(tree, EMPTY_CONFIG_TREE);
    ConfigNode configNode = new ConfigNode();
    String name = null;
    if(tree.length > 1)
      name = tree[tree.length - 1];
    else
      name = tree[0];
    configNode.setName(name);
    
    configTree[configTree.length - 1] = PROPERTIES_NODE;
    if(isPresent(db, configTree)){
      String [] keys = db.list(configTree, (byte) 2);
      
      String [] propertyTree = ConfigUtils.combineTree(configTree, EMPTY_CONFIG_TREE);
      for (int i=0; i<keys.length; i++){
        String key = keys[i];
        propertyTree[propertyTree.length - 1] = key;
        Object value = loadProperty(db, propertyTree);
        configNode.setProperty(key, value);
      }
    }
    String [] children = db.list(tree, (byte) 0);
    if(children != null){
      for(int i=0; i<children.length; i++){
        String childName = children[i];
        // "props" holds this node's properties, so it is not loaded as a child.
        if (!childName.equals(PROPERTIES_NODE)){
          configTree[configTree.length-1] = childName;
          ConfigNode child = loadNode(db, configTree);
          if (child != null){
            configNode.addChild(child);
          }
        }
      }
    }
    
    return configNode;
  }
  
  /**
   * Values of the types listed in getPropertyDBType are stored at propertyTree itself. Any other
   * value is written by its ObjectFactory into two child nodes: "type" holds the factory's type
   * name and "value" holds the serialized bytes.
   */
  private static void saveProperty(DB db, String[] propertyTree, String key, Object value)
  throws IOException, CftException {
    if(isDebugOn()){
      debug("      saveProperty("+ConfigUtils.treeToPath(propertyTree)+")");
    }
    byte dbType = getPropertyDBType(value);
    if(dbType != 20){
      db.setValue(propertyTree, value, dbType);
    }else{
      ObjectFactory factory = ObjectFactoryTracker.getFactory(value);
      if(factory == null){
        // The first path element becomes the exception's type and the rest becomes its path; for
        // example, ["Rule", "r1", "props", "k"] gives "Rule" and ["r1", "props", "k"].
        String type = propertyTree[0];
        String [] arr = new String[propertyTree.length-1];
        System.arraycopy(propertyTree, 1, arr, 0, propertyTree.length-1);
        throw new CftException(type, arr,
            "Unsupported object: " + value.getClass().getName(),
            key, value.toString());
      }
      String type = factory.getConfigTypeName(value);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(bout, 256));
      factory.writeObject(type, value, out);
      // The buffered stream must be flushed before toByteArray, or bytes still held in the
      // 256-byte buffer would be lost.
      out.flush();
      out.close();
      byte [] valueArray = bout.toByteArray();
      propertyTree = ConfigUtils.combineTree(propertyTree, EMPTY_CONFIG_TREE);
      propertyTree[propertyTree.length - 1] = PROPERTY_TYPE_NODE;
      db.setValue(propertyTree, type, (byte) 2);
      propertyTree[propertyTree.length - 1] = PROPERTY_VALUE_NODE;
      db.setValue(propertyTree, valueArray, (byte) 12);
    }
  }
  
  private static Object loadProperty(DB db, String [] propertyTree) throws IOException {
    if(isDebugOn()){
      debug("      loadProperty("+ConfigUtils.treeToPath(propertyTree)+")");
    }
    // A type other than 0 means the value was stored directly; a type of 0 is read as the
    // "type"/"value" pair that saveProperty writes.
    if(db.getType(propertyTree) != 0)
      return db.getValue(propertyTree);
    else{
      propertyTree = ConfigUtils.combineTree(propertyTree, EMPTY_CONFIG_TREE);
      propertyTree[propertyTree.length - 1] = PROPERTY_TYPE_NODE;
      String type = (String)db.getValue(propertyTree);
      propertyTree[propertyTree.length - 1] = PROPERTY_VALUE_NODE;
      byte [] valueArray = (byte[])db.getValue(propertyTree);
      // The factory is looked up here by the stored type name, whereas saving looked it up by the
      // value itself.
      ObjectFactory factory = ObjectFactoryTracker.getFactory(type);
      if(factory == null)
        throw new IOException("Unsupported object type: " + type);
      ByteArrayInputStream bin = new ByteArrayInputStream(valueArray);
      DataInputStream in = new DataInputStream(new BufferedInputStream(bin, 256));
      Object value = factory.readObject(type, in);
      in.close();
      return value;
    }
  }
  
  /**
   * The first matching class wins, and Byte and byte[] share a code. Any class not listed, such as
   * Short or a custom object, gets 20, which makes saveProperty go through an ObjectFactory.
   */
  public static byte getPropertyDBType(Object value){
    if(value instanceof String){
      return 2;
    }else if(value instanceof Integer){
      return 4;
    }else if(value instanceof Byte || value instanceof byte[]){
      return 12;
    }else if(value instanceof Boolean){
      return 10;
    }else if(value instanceof Long){
      return 8;
    }else if(value instanceof Double){
      return 18;
    }else if(value instanceof Float){
      return 16;
    }else{
      return 20;//the value is an embedded object
    }
  }
  
  /**
   * Checks whether debug logging is enabled for the log level of this class.
   * 
   * @return true if debugging is enabled
   */
  private static boolean isDebugOn () {
    // Callers check this before building debug strings, so no concatenation happens when debugging
    // is off.
    return Logger.isDebugOn(LOG_LEVEL);
  }

  private static void debug (String message) {
    // Every message gets the "[db] " prefix so that database messages can be told apart in the
    // log.
    Logger.debug(LOG_LEVEL, "[db] " + message);
  }
  
  /**
   * Performs a check to determine whether the given tree already exist as a
   * tree node in the specified database.
   * 
   * @param db the database for testing in
   * @param tree a String array presentation of the path to be tested
   * @return true if the specified tree already exist, false otherwise
   * @throws IOException if there is some database problem
   */
  private static boolean isPresent (DB db, String [] tree) throws IOException {
    // A null path throws IllegalArgumentException here, before the database is asked anything.
    if(tree == null)
      throw new IllegalArgumentException("The config type is not specified. " +
          "The path has not to be null!");
    return db.isPresent(tree);
  }
  
  /**
   * The names that initAllDBs adds to an empty alldbs when they also appear among the database
   * aliases.
   */
  static String [] allNames = new String[]{
    "AbsoluteTimerCondition",
    "AstroTimerCondition",
    "DailyTimerCondition",
    "DCOOperationCommand",
    "DCOPropertyCommand",
    "DCOPropertyCondition",
    "DeviceTemplates",
    "EmptyCondition",
    "FilterDCOOperationCommand",
    "FilterDCOPropertyCommand",
    "FilterDCOPropertyCondition",
    "FilterHDPropertyCondition",
    "HDPropertyCondition",
    "IntervalTimerCondition",
    "LogCommand",
    "LogicCondition",
    "NthDayTimerCondition",
    "Rule",
    "SceneCommand",
    "StatusCondition",
    "ZoneDCOOperationCommand",
    "ZoneDCOPropertyCommand",      
  };
}
