/*
 * Read-only Dictionary view of a ConfigNode subtree in which only get works; every other
 * Dictionary method throws UnsupportedOperationException.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.ConfigNode;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class CftProperties extends Dictionary {
  private ConfigNode cn;
  /**
   * Optional key under which get returns the node's name instead of property values.
   */
  private String cnName; 

  public CftProperties(ConfigNode cn) {
    this(cn, null);
  }
  
  public CftProperties(ConfigNode cn, String cnName) {
    this.cn = cn;
    this.cnName = cnName;
  }

  public int size() {
    throw new UnsupportedOperationException();
  }

  public boolean isEmpty() {
    throw new UnsupportedOperationException();
  }

  public Enumeration keys() {
    throw new UnsupportedOperationException();
  }

  public Enumeration elements() {
    throw new UnsupportedOperationException();
  }


  public Object get(Object key) {
    if (cnName != null && cnName.equals(key)) {
      return cn.getName();
    }
    
    // get always returns a List, which is empty if no node in the subtree has the key, and never
    // null.
    List l = new ArrayList(11);
    get0(key, cn, l);
    return l;
  }
  
  public void get0(Object key, ConfigNode cn, List list) {
    
    // A key that is not a String fails here with ClassCastException.
    String sKey = (String)key;
    
    Object value = cn.getProperty(sKey);
    if (value != null) {
      list.add(value);
    }

    // The walk is pre-order: for a root with a=1 and a child with a=2, get("a") yields [1, 2].
    for (Iterator it = cn.children().iterator(); it.hasNext();) {
      ConfigNode childCn = (ConfigNode)it.next();
      
      get0(sKey, childCn, list);
    }
  }

  public Object put(Object key, Object value) {
    throw new UnsupportedOperationException();
  }

  public Object remove(Object key) {
    throw new UnsupportedOperationException();
  }
}
