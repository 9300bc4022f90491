/*
 * Keeps a configuration tree in memory and mirrors every write into the ConfigDBUtils store under
 * the configurable's type. The tree is loaded lazily on the first getConfig call while root is
 * still null. Each write runs the in-memory change and the store call together under the object's
 * lock, then sends the change notification outside the lock. Store paths are the caller's tree
 * with the type put in front.
 */
package com.zalnoren.mbs.services.configtree;

import com.zalnoren.mbs.impl.services.configtree.ConfigDBUtils;
import com.zalnoren.mbs.impl.services.configtree.Logger;

import java.io.IOException;

public abstract class BaseConfigurable extends MemoryConfigurable {
  /**
   * Store path of the whole configuration: just the type. toDBTree hands back this same array for
   * a null or empty tree.
   */
  private String[] rootDBTree;
  /**
   * Set only once the store has returned a node; dispose clears it again.
   */
  private boolean loaded = false;
  
  public boolean backup = true;
  
  public BaseConfigurable(String conftype) {
    super(conftype);
    this.rootDBTree = new String[] {conftype};
    // Field initializers run right after super(), so backup is already true here and the
    // registration always happens.
    if (backup) ConfigDBUtils.setBackup(conftype, this);
  }

  private void loadConfig() {
    if (!loaded) {
      synchronized(this) {
        try {
          // On an IOException, or when the store returns null, root stays null, so the next
          // getConfig tries to load again.
          ConfigNode cn = ConfigDBUtils.loadConfig(type, rootDBTree);          
          if (cn != null) {
            root = cn;
            loaded = true;
          }
        } catch (IOException e) {
          Logger.error(LOG_LEVEL, "The configuration is not loaded.", e);
        }
      }
      // Listeners are told outside the lock, with a null path and CONFIG_SET, that the whole tree is
      // now available.
      if (loaded) {
        configurationUpdated1(null, CONFIG_SET);
      }
    }
  }
  
  public void restored() {
    dispose();
  }
  
  protected synchronized void dispose() {
    loaded = false;
    ConfigDBUtils.disposeConfigurable(type);
    super.dispose();
  }

  public synchronized ConfigNode getConfig(String[] tree) {
    if (root == null) loadConfig();
    return super.getConfig(tree);
  }

  public synchronized ConfigNode getConfig(String[] tree, int depth) throws CloneNotSupportedException {
    if (root == null) loadConfig();
    return super.getConfig(tree, depth);
  }

  public Status setConfig(String[] tree, ConfigNode config) {
    // When both tree and config are given, the path points at the node itself: tree {"a"} with
    // config named "b" gives the path of a/b.
    String[] path = ConfigUtils.combineTree(tree, (tree != null && config != null) ? new String[] {config.getName()} : null);
    ConfigNode oldCN = null;
    Status status;
    boolean isChange = false; 
    synchronized(this) {
      // The old node is read first so that, after a change, listeners can also get CONFIG_REMOVE
      // for the node being replaced.
      oldCN = tree == null ? 
        getConfig() : getConfig(path);
      try {
        status = super.setConfig(tree, config);
        // The store is written only when the in-memory change returned a nonzero status code; a
        // null tree saves the whole configuration, and otherwise the node under tree is replaced.
        if (status.getStatusCode() != Status.FAIL) { 
          if (tree == null) {
            save(null, config);
            isChange = true;
          } else if (config != null) {
            replace(tree, config);
            isChange = true;
          }
        }
      } catch(CftException e) {
        Logger.error(LOG_LEVEL, e.getMessage(), e);
        // A store failure turns into a status with code 0 that carries the error instead of being
        // thrown.
        status = Status.createStatus(Status.FAIL, getType());
        status.addError(new CftError(e));
      }
    }
    // Notifications are sent after the lock is released.
    if (isChange) {
      if (oldCN != null) configurationUpdated1(path, CONFIG_REMOVE);
      configurationUpdated1(path, CONFIG_SET);
    }
    return status;
  }

  protected ConfigNode createConfig(String[] tree) throws CftException {
    ConfigNode cn;
    synchronized(this) {
      cn = super.createConfig(tree);
      // The new node is saved in the same locked step, so memory and store change together.
      save(tree, cn);
    }
    configurationUpdated1(tree, CONFIG_SET);
    return cn;
  }

  public void removeConfig(String[] tree) throws CftException {
    synchronized(this) {
      super.removeConfig(tree);
      delete(tree);
    }
    configurationUpdated1(tree, CONFIG_REMOVE);
  }

  public void setProperty(String[] tree, String property, Object value) throws CftException {
    synchronized(this) {
      super.setProperty(tree, property, value);
      // A store failure is thrown to the caller, while the in-memory value stays set.
      updateProperty(tree, property, value);
    }
    configurationUpdated1(tree, CONFIG_UPDATE);
  }
  
  protected void configurationUpdated0(String[] changedTree, int type) {
  }  
  
  /**
   * Any Throwable from the notification is logged and dropped, so a failing listener cannot undo
   * or abort a write that already happened.
   */
  protected void configurationUpdated1(String[] path, int type) {
    try {
      configurationUpdated(path, type);
    } catch (Throwable t) {
      Logger.error(LOG_LEVEL, "FAILED configurationUpdated(): " + t.getMessage(), t);
    }
  }

  // ------------------------ Database interface ------------------------    
  protected void save(String[] tree, ConfigNode config) throws CftException {
    String[] dbtree = toDBTree(tree);
    try {
      ConfigDBUtils.saveConfig(type, dbtree, config);
    } catch(IOException e) {
      throw new CftException(getType(), tree, e.getMessage(), null, null);
    }
  }

  protected void replace(String[] tree, ConfigNode config) throws CftException {
    String[] dbtree = toDBTree(tree);
    try {
      ConfigDBUtils.replaceConfig(type, dbtree, config);
    } catch(IOException e) {
      throw new CftException(getType(), tree, e.getMessage(), null, null);
    }
  }

  protected void delete(String[] tree) throws CftException {
    String[] dbtree = toDBTree(tree);
    try {
      ConfigDBUtils.deleteConfig(type, dbtree);
    } catch(IOException e) {
      throw new CftException(getType(), tree, "FAILED TO DELETE: " + e.getMessage(), null, null);
    }
  }

  private void updateProperty(String[] tree, String property, Object value) throws CftException {
    String[] dbtree = toDBTree(tree);
    // Only nodes the store already holds are updated; a property on a node that was never saved is
    // kept in memory only.
    if (ConfigDBUtils.hasConfig(type, dbtree)) {
      try {
        ConfigDBUtils.updateConfigProperty(type, dbtree, property, value);
      } catch (Throwable t) { 
        Logger.error(LOG_LEVEL, "FAILED TO UPDATE PROPERTY: " + t.getMessage(), t);
        throw new CftException(getType(), tree, "FAILED TO UPDATE PROPERTY: " + t.getMessage(), property, null);
      }
    }
  }
  
  private String[] toDBTree(String[] tree) {
    if (tree == null || tree.length == 0) {
      return rootDBTree;
    } else {
      // Example: type "net" and tree {"a", "b"} give {"net", "a", "b"}.
      String[] dbtree = new String[tree.length + 1];
      System.arraycopy(tree, 0, dbtree, 1, tree.length);
      dbtree[0] = type;
      return dbtree;
    }
  }
}
