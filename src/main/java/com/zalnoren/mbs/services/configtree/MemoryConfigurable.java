/*
 * Keeps one configurable's settings as an in-memory ConfigNode tree whose root is created on the
 * first write and dropped by dispose. Lookups walk the tree through getNode0, which follows path
 * elements from the root and can create missing nodes on the way, and node and property operations
 * run under the instance lock. Changes are checked through the validate hook, which subclasses
 * override to reject a change by throwing CftException, except that property changes and removals
 * at the top level skip it. After a change, configurationUpdated0 reports the changed path with a
 * CONFIG_SET, CONFIG_REMOVE or CONFIG_UPDATE event to the overridable configurationUpdated.
 */
package com.zalnoren.mbs.services.configtree;

import com.zalnoren.mbs.impl.services.configtree.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is the default base class for in-memory configurables.
 * It keeps the configuration as a ConfigNode tree in memory and implements
 * get/create/remove/set operations on nodes and properties. The
 * <code>configurationUpdated</code> method is called to notify about changes in the
 * configuration.
 */
public abstract class MemoryConfigurable implements Configurable {

        /**
         * Level passed to Logger.error for validation and listener failures.
         */
        public static final int LOG_LEVEL = 2;

    /**
     * Configuration has been set
     * 
     */
    public static final int CONFIG_SET = 0;

    /**
     * Configuration has been removed
     * 
     */
    public static final int CONFIG_REMOVE = 1;

    /**
     * ConfigNode has been updated 
     * 
     */
    public static final int CONFIG_UPDATE = 2;

    /**
     * the configuration tree data root node.
     */
    protected ConfigNode root;

    /**
     * the type of the MemoryConfigurable
     */
    protected String type;

    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
    * Creates new instance of <code>MemoryConfigurable</code>
    * @param type - the type of this <code>MemoryConfigurable</code>
    */
    public MemoryConfigurable(String type) {
        // The root is not created here; it stays null until the first write or setConfig.
        this.type = type;
    }

    /**
     * this method is used as notification of changes occurred in the
     * memory configuration.
     * For details see {@link #configurationUpdated0(String[], int)}
     * The default implementation does nothing; derived classes may override it.
     * @param path of the updated memory node
     * @param eventType of the update
     */
    public void configurationUpdated(String path[],
                                     int eventType) {

    }

    /**
     * performs the cleaning actions when the <code>MemoryConfigurable</code> is disposed
     */
    protected void dispose() {
        // After this, reads return null until a later write recreates an empty root.
        root = null;
    }

    /**
     * Gets the type of this <code>MemoryConfigurable</code>
     * @return type of this <code>MemoryConfigurable</code>
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the configuration data of this <code>MemoryConfigurable</code>
     * @return the root <code>ConfigNode</code> of this <code>MemoryConfigurable</code>
     */
    public ConfigNode getConfig() {
        return getConfig(null);
    }

    /**
     * Returns part of the configuration tree data starting from the node specified by the path.
     * Note: the method does not make a copy; it returns the root ConfigNode,
     * if the specified path is null, or the ConfigNode found by the specified path,
     * or null if there is no ConfigNode at that path.
     * @param path the path to the configuration node data
     * @return the root ConfigNode or the ConfigNode found at the specified path
     */
    public ConfigNode getConfig(String path[]) {
        return getNode(path);
    }

    /**
     * Returns deep clone ConfigNode at the specifed path with subtree according to the specified depth.
     * @param path the path to the ConfigNode
     * @param depth the depth of the configuration data, 0 - the node, 1-1 level of children etc.
     * @return the deep copy of the specified ConfigNode(s)
     * @throws CloneNotSupportedException
     */
    public synchronized ConfigNode getConfig(String path[],int depth) throws CloneNotSupportedException{
        // A null path clones from the root; a missing node gives null instead of being created,
        // since create is false.
        ConfigNode cn=path==null?root:getNode0(path,path.length,false);
        if(cn==null) return null;
        return (ConfigNode)cn.clone(depth);
    }

    /**
     * Sets the whole configuration by overriding the current configuration.
     * @param rootNode the ConfigNode to be set as the new configuration tree
     * @return <code>Status</code> with success or failure operation id and the set configuration or the list of <code>CftError</code> objects if it has failed
     */
    public synchronized Status setConfig(ConfigNode rootNode) {
        // Delegates with a null parent path, so the node replaces the whole tree.
        return setConfig(null, rootNode);
    }

    /**
     * Sets the ConfigNode at the specified path to the new ConfigNode.
     * <ul><li>If nodPath is null the specified node replaces the root node; each of its children
     * is validated and invalid children are removed, in which case an error status is returned.</li>
     * <li>If nodPath is not null the node is validated and replaces the child with the same name
     * of the node at nodPath, creating the missing parent nodes.</li></ul>
     * @param nodPath the path to the parent of the ConfigNode to be set
     * @param cn new ConfigNode
     * @return <code>Status</code> with success or failure operation id and the set configuration or the list of <code>CftError</code> objects if it has failed
     */
    public synchronized Status setConfig(String nodPath[], ConfigNode cn) {
		ConfigNode oldCN = null;
		String path[] = null;
		Status status = null;
		synchronized (this) {
			//validate the node
			if (cn != null) {
				// With no parent path, each top-level child of cn is validated with a null path,
				// and failing children are removed from cn itself through the iterator, so the
				// caller's node is modified.
				if (nodPath == null) {
					//iterate through the children of the ConfigNode and validate
					//each child ConfigNode seperately
					List errList = null;
					for (Iterator it = cn.children().iterator(); it.hasNext();) {
						ConfigNode chcn = (ConfigNode) it.next();
						try {
							validate(null, chcn);
						} catch (CftException ex) {
							Logger.error(MemoryConfigurable.LOG_LEVEL,
									"Invalid HAObject", ex);
							
							CftError err = new CftError(ex);
							if(null == errList){
								errList = new ArrayList();
							}
							errList.add(err);
							
							 //remove the invalid node so that it would not
							 //get set
							it.remove();
						}
					}
					// If any child failed, a status with code 0 and one CftError per failure is
					// returned; the root is not replaced and no event is sent.
					if(null != errList){
						status = Status.createStatus(Status.FAIL, getType());
						for (Iterator iterator = errList.iterator(); iterator.hasNext();) {
							CftError err = (CftError) iterator.next();
							status.addError(err);
						}
						return status;
					}
				} else {
					try {
						// A node set below a parent is validated as a whole with the parent path;
						// a rejection returns an error status before anything changes.
						validate(nodPath, cn);
					} catch (CftException e) {
						status = Status.createStatus(Status.FAIL, getType());
						status.addError(new CftError(e));
						return status;
					}
				}
			}
			// A null parent path installs cn, possibly null, as the new root, so a null cn removes
			// the whole configuration.
			if (nodPath == null) {
				//replace the whole configuration
				oldCN = root;
				root = cn;
				path = null;
			} else if (cn == null) {
				status = Status.createStatus(Status.FAIL, getType());
				status.addError(new CftError("Can not set null child to " + ConfigUtils.treeToPath(nodPath), nodPath));
				
			} else {
				if (root == null) {
					createRoot();
				}
				//find or create the parent and replace its child
				ConfigNode parent = nodPath.length == 0 ? root: getNode0(nodPath, nodPath.length, true);
				oldCN = parent.getChild(cn.getName());
				// replaceChild swaps the child of the same name; the event path is the parent path
				// plus that name, e.g. {"a","b","c"} for a node named c.
				parent.replaceChild(cn);
				String changedTree[] = ConfigUtils.combineTree(nodPath, new String[] { cn.getName() });
				path = changedTree;
			}
		}
		// When an earlier node was displaced, listeners get a remove event before the set event,
		// both for the same path.
		if (oldCN != null) {
			configurationUpdated0(path, CONFIG_REMOVE);
		}
		configurationUpdated0(path, CONFIG_SET);
		if (null == status) {
			status = Status.createStatus(Status.SUCCESS, getType());
		}
		return status;
	}
    
    /**
     * This is by default empty implementation of the method  and the derived classes should override it if they want to validate the nodes that are to be passed to the 
     * <code>setConfig()</code> method of this <code>MemoryConfigurable</code>.
     *  
     * @param nodPath the path to the <code>ConfigNode</code>that is to contain sub<code>ConfigNode</code>s
     * @param cn the <code>ConfigNode</code> that is to be updated 
     * @throws CftException
     */
    protected void validate(String nodPath[], ConfigNode cn) throws CftException{
    	
    }

    /**
     * Creates ConfigNode at the specified path.
     * <p>
     * If the path is null, returns the root of the configuration tree.
     * If the specified child exist, returns it, otherwise creates a new child and returns it.
     * @param path - the path to the ConfigNode to be created
     * @return the created or already existing ConfigNode
     * @throws CftException
     * 
     */
    protected ConfigNode createConfig(String path[]) throws CftException {
        // The event is sent after createConfig0 returns, so the lock taken by createConfig0 is no
        // longer held when configurationUpdated runs.
        ConfigNode cn = createConfig0(path);
        if (cn != null) {
            configurationUpdated0(path, CONFIG_SET);
        }
        return cn;
    }

    /**
     * Walks path from the root, adding a named ConfigNode for each missing element, and returns
     * the last node; existing nodes are reused, so repeating the call adds nothing. A null path
     * returns the root, created if absent.
     */
    private synchronized ConfigNode createConfig0(String path[]) throws CftException {
      if (root == null) {
          createRoot();
      }
      if (path == null) {
          return root;
      }
      ConfigNode config = root;
      ConfigNode child = null;
      for (int i = 0; i < path.length; i++) {
          child = config.getChild(path[i]);
          if (child == null) {
              child = new ConfigNode();
              child.setName(path[i]);
              config.addChild(child);
          }
          config = child;
      }
      return config;
    }
    
    /**
    * Removes the ConfigNode at the specified path. If the path is null the whole
    * configuration is removed.
    *
    * @param path of the ConfigNode to be removed from this MemoryConfigurable
    */
    public void removeConfig(String path[])throws CftException{
     synchronized (this) {
       if (root == null) {
           return;
       }
       // A null path clears everything through setConfig, which sends its own events, so this
       // method returns without a second remove event.
       if (path == null) {
           setConfig(null);
           return;
       }
       ConfigNode parent = null;
       // getNode0 stops one element short to reach the parent; a missing parent or child ends the
       // call silently with no event.
       parent = getNode0(path, path.length - 1, false);
       if(parent == null) {
          return;
       }
       ConfigNode child = parent.getChild(path[path.length - 1]);
       if(child == null) return;
       // Only removals below the first level are validated: a clone of the parent without the
       // child is checked against the parent's own parent path. For {"a","b","c"} the clone of a/b
       // without c is validated with {"a"}. A CftException from validate leaves the tree unchanged
       // and propagates.
       if(path.length > 1){
         	try {
         		ConfigNode tmp = (ConfigNode) parent.clone();
         		tmp.removeChild(child);
         		String []tPath = new String[path.length - 1];
         		System.arraycopy(path,0,tPath,0,path.length - 1);
				validate(tPath, tmp);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
       }
       parent.removeChild(child);
     }
     configurationUpdated0(path, CONFIG_REMOVE);
    }
    
    /**
     * Sets a property to the node specified by the path. A null value removes the property.
     * @throws CftException if the value is not null and there is no node at the path
     */
   	public void setProperty(String path[], String property, Object value)throws CftException{
	   synchronized (this) {
		   ConfigNode node = null;
		   // A null value means removal: a missing node returns quietly with no event, while an
		   // existing node has the property removed even if it never had it, and the update event
		   // still fires.
		   if(value == null){
			   //setting null is the same as removing the property
			   node = getNode(path);
			   if(node == null)
				   return;
			   try {
				ConfigNode tmp = (ConfigNode) node.clone();
				tmp.removeProperty(property);
				String []tPath = null;
				// The modified clone is validated only for paths of at least two elements, using
				// the path without its last element; shallower nodes change unchecked.
				if(path != null && path.length > 1){
					tPath = new String[path.length - 1];
					System.arraycopy(path,0,tPath,0,path.length - 1);
					validate(tPath, tmp);
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			node.removeProperty(property);
		    }else{
			   node = getNode(path);
			   if(node == null)
				   throw new CftException(getType(), path, "The ConfigNode specified by path is not available! ", property, value.toString());
		  
			   // The value must have an ObjectFactory; otherwise IllegalArgumentException is
			   // thrown before anything changes.
			   if(ConfigUtils.getObjectFactory(value) == null){
				   throw new IllegalArgumentException("Unsupported ConfigNode value: " + value);
			   }
			   try {
				ConfigNode tmp = (ConfigNode) node.clone();
				tmp.setProperty(property, value);
				String []tPath = null;
				if(path != null && path.length > 1){
					tPath = new String[path.length - 1];
					System.arraycopy(path,0,tPath,0,path.length - 1);
					validate(tPath, tmp);
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			// The stored node changes only after the clone passed validate, so a rejected value
			// leaves the tree as it was.
			node.setProperty(property, value);
	   }
	   }
	   // One CONFIG_UPDATE event with the node's path follows both setting and removing, sent
	   // after the lock is released.
	   configurationUpdated0(path,CONFIG_UPDATE);
   	}


    /**
     * Gets a property from the specified ConfigNode.
     * @param path the path to the ConfigNode to which the requested property belongs
     * @param property the key of the requested property
     * @return the value of the specified property or null
     * @throws CftException
     */
    public synchronized Object getProperty(String path[], String property) throws CftException{
      // A missing node throws CftException, while a missing property on an existing node just
      // returns null.
      ConfigNode node=getNode(path);
      if(node==null){
    	  throw new CftException(getType(), path, "The ConfigNode specified by path is not available! ", property,null);
      }
      return node.getProperty(property);
    }

    
    /**
     * Removes a property from the node at the specified path. If such a property does not exist this method do nothing.
     * @param path the path to the ConfigNode from which to remove the property
     * @param property the property which to remove
     * @throws CftException
     */
    public void removeProperty(String path[], String property) throws CftException{
	  setProperty(path, property, null);
    }

    /**
     * Calls configurationUpdated() and logs any Throwable thrown by it.
     * 
     * @param changedTree the config tree path to the changed config node
     * @param eventType the type of the change
     */
    protected void configurationUpdated0(String[] changedTree, int eventType){
    	try{
    		// Any Throwable from the listener is logged and swallowed, so a failing listener
    		// cannot interrupt a change that is already applied.
    		configurationUpdated(changedTree, eventType);
    	}catch(Throwable e) {
			Logger.error(MemoryConfigurable.LOG_LEVEL, "FAILED configurationUpdated(): " + e.getMessage(), e);
		}
    }
    
    /**
     * creates the root node of our in memory config tree.
     */
    protected void createRoot(){
      root = new ConfigNode();
    }

    /**
     * Retrieves the actual ConfigNode at the specified path.
     * @param path the path to the specified ConfigNode
     * @return - the ConfigNode or null if it does not exist
     */
    protected synchronized ConfigNode getNode(String[] path){
      // A null path means the root, which is null before the first write.
      if(path == null){
       return root;
      }else{
       return getNode0(path,path.length,false);
      }
    }


    /**
     * Returns the ConfigNode in the configuration tree by the specified array of path elements,
     * according to the specified depth and the value of the create parameter.
     * @param path - the path to the desired ConfigNode
     * @param depth - the number of path elements to follow from the root
     * @param create - if true, missing nodes (including the root) are created
     * @return
     *          The ConfigNode that is found at the specified path.
     *          It returns null if root or any of the parent nodes
     *          of the ConfigNode are not available and create is false
     */
    protected synchronized ConfigNode getNode0(String path[],int depth,boolean create){
      // With create true even a missing root is made; with false a missing root or any missing
      // element along the way gives null.
      if(root==null){
       if(create){
        createRoot();
       }else{
        return null;
       }
      }
      ConfigNode parent=root;
      ConfigNode child=null;
      // Only the first depth elements are followed, so callers can stop one short of the end to
      // get a parent; depth 0 returns the root.
      for(int i=0;i<depth;i++){
       child=parent.getChild(path[i]);
       if(child==null){
        if(!create){
         return null;
        }else{
         child=new ConfigNode();
         child.setName(path[i]);
         parent.addChild(child);
        }
       }
       parent=child;
      }
      return parent;
    }

}
