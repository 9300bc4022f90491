/*
 * Describes one problem in a configurable's configuration: a message plus, if known, the tree
 * path, the property, its value as text and a Throwable. Every constructor passes its arguments
 * down to the four-argument one, and fields it is not given stay null; toString prints only the
 * parts that are set.
 */
package com.zalnoren.mbs.services.configtree;

/**
* Part of public API for Configuration tree service configurables. 
* Class that provides information about errors in the configurables
* configuration.
*/

public class CftError {
  private String message; 
  private String[] path;
  private String property;
  private String stringValue;
  private Throwable t;  
  
  public CftError(String msg) {
    this(msg, null);
  }
  
  public CftError(String msg, String[] path) {
    this(msg, path, null);
  }

  public CftError(String msg, String[] path, String property) {
    this(msg, path, property, null);
  }
  
  public CftError(String msg, String[] path, String property, String value) {
    this.path = path;
    this.property = property;
    this.stringValue = value;
    this.message = msg;
  }  

  /**
   * Copies the message, path, property and value from the exception and keeps the exception itself
   * as the Throwable. The message is the exception's expanded one, which already lists its type,
   * path, property and value.
   */
  public CftError(CftException e) {
    this(e.getMessage(), e.getPath(), e.getProperty(), e.getValue());
    t = e;
  }
  
  public String[] getPath() {
    return path;
  }

  public String getProperty() {
    return property;
  }
  
  public String getStringValue() {
    return stringValue;
  }
  
  public String getMessage() {
    return message;
  }
  
  public Throwable getThrowable() {
    return t;
  }

  public void setThrowable(Throwable t) { 
    this.t = t;
  }
    
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append('[');
    if (message != null) sb.append("message=").append(message);
    if (path != null) {
      sb.append(", ").append("path='");
      // An empty path means the root and is printed as '/'.
      if (path.length > 0) {
        sb.append(ConfigUtils.treeToPath(path));
      } else {
        sb.append('/');
      }
      sb.append('\'');
    }  
    if (property != null) {
      sb.append(", ").append("property=").append(property);
    }
    if (stringValue != null) {
      sb.append(", ").append("val=").append(stringValue);
    }  
    if (t != null) {
      // The Throwable goes on its own line, after the other fields.
      sb.append(", ").append("\n").append(t);
    }  
    sb.append(']');
    return sb.toString();
  }

}
