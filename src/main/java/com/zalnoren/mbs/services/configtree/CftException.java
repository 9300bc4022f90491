/*
 * Configuration error that remembers the configurable type, tree path, property and value it
 * concerns. getMessage adds these to the message text, so callers such as CftError and the logger
 * get them without extra work.
 */
package com.zalnoren.mbs.services.configtree;

public class CftException extends Exception  {
  private String[] path;
  private String property;
  private String value;
  private String configurableType;  
  
  public CftException(String configurableType, String[] path, String msg,
                      String prop, String val) {
    super(msg);
    this.configurableType = configurableType;
    this.path = path;
    property = prop;
    value = val;
  }  
  
  public String getMessage() {
    StringBuffer sb = new StringBuffer();
    // Example: message "bad", type "t", path {"a", "b"} and property "p" give "bad: [type=t,
    // path=a/b, property=p]".
    sb.append(super.getMessage()).append(": [");
    if (configurableType != null) sb.append("type=").append(configurableType);
    if (path != null) {
      // An empty path adds nothing to the text.
      if (path.length > 0) {
        sb.append(", ").append("path=").append(path[0]);
        for (int i = 1; i < path.length; i++) {
          sb.append('/').append(path[i]);
        }
      }
    }
    if (property != null) sb.append(", ").append("property=").append(property);
    if (value != null) sb.append(", ").append("value=").append(value);
    sb.append(']');
    return sb.toString();
  }
  
  public String getConfigurableType() {
    return configurableType;
  }
  
  public String[] getPath() {
    return path;
  }  
  
  public String getProperty() {
    return property;
  }  
  
  public String getValue() {
    return value;
  }    
}
