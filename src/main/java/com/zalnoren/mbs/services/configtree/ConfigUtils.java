/*
 * Provides static helpers for the configuration tree: converting between slash-separated path
 * strings and arrays of path elements, escaping XML-sensitive characters, printing a ConfigNode
 * tree as indented ASCII art, writing and reading one configurable's tree as a ZIP entry, and
 * comparing arrays element by element. Printing and value conversion look up an ObjectFactory for
 * each value through ObjectFactoryTracker, and a value with no factory is printed raw with a
 * NOT_SUPPORTED tag. ZIP export and import only choose the entry name and format and leave the
 * encoding to BinUtils or XMLUtils. The escape table and the name comparator are filled once at
 * class load and never change afterwards.
 */
package com.zalnoren.mbs.services.configtree;

import com.zalnoren.mbs.impl.services.configtree.BinUtils;
import com.zalnoren.mbs.impl.services.configtree.Logger;
import com.zalnoren.mbs.impl.services.configtree.ObjectFactoryTracker;
import com.zalnoren.mbs.impl.services.configtree.XMLUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class provides utility methods that are used by the
 * Configuration Tree service: path conversions, text escaping,
 * printing of ConfigNode trees, ZIP import/export of configurations
 * and array comparisons.
 * <p>
 * Values are converted to and from strings through the ObjectFactory
 * registered for their data type; values without such a factory are
 * reported as not supported.
 */
public class ConfigUtils {
    /**
     * Level passed to Logger.error for failures reported by the ZIP export.
     */
    public static final int LOG_LEVEL = 3;

    /**
     * XML character entities for the ASCII characters that must be escaped.
     */
    private static final String chars[] = new String[128];

    static {
        // The table is indexed by character code, so only these five ASCII characters get an
        // entity; every other slot stays null and escapeText copies those characters unchanged.
        chars['&'] = "&amp;";
        chars['<'] = "&lt;";
        chars['>'] = "&gt;";
        chars['"'] = "&quot;";
        chars['\''] = "&apos;";
    }

    /**
     * Converts the configuration path into configuration string. If the path is <code>null</code> returns empty string.
     * @param tree the ConfigNode tree path  to be converted into string based format
     * @return string based representation of the ConfigNode tree path
     */

    public static String treeToPath(String[] tree) {
        // Null yields an empty string; an empty array also yields an empty string because the loop
        // never runs.
        if (tree == null) {
            return ""; //$NON-NLS-1$
        }
        StringBuffer sb = new StringBuffer();
        // Separators go only between elements, so {"a","b","c"} becomes "a/b/c" with no leading or
        // trailing slash; pathToTree reverses this.
        for (int i = 0; i < tree.length; i++) {
            sb.append(tree[i]);
            if (i < tree.length - 1) {
                sb.append("/"); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }

    /**
     * Converts ConfigNode path into a list(array) of of path elements. This is opposite of <code>treeToPath(String[]) method</code>
     * @param path Configuration Tree path string specified in relative or absolute format
     * @return the array with configuration tree path elements
     */

    public static String[] pathToTree(String path) {
        // StringTokenizer drops empty tokens, so leading, trailing and doubled slashes vanish:
        // "/a//b/" gives {"a","b"}. Tokens are not trimmed, unlike in parsePath.
        StringTokenizer st = new StringTokenizer(path, "/"); //$NON-NLS-1$
        // countTokens is read before any token is consumed, so the array gets exactly one slot per
        // element.
        String[] tree = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            tree[i] = st.nextToken();
            i++;
        }
        return tree;
    }


    /**
     * Makes ConfigNode tree path from 2 sub-path elements list
     * @param tree first path parameter in the tree representation
     * @param subTree second path parameter in the tree representation
     * @return the union of the tree and subTree path elements.
     */

    public static String[] combineTree(String[] tree, String subTree[]) {
        // When either side is null the other array itself is returned rather than a copy; both
        // null gives null.
        if (tree == null) {
            return subTree;
        }
        if (subTree == null) {
            return tree;
        }
        // Otherwise a new array holds tree followed by subTree, e.g. {"a"} and {"b","c"} give
        // {"a","b","c"}.
        String[] newarray = new String[tree.length + subTree.length];
        System.arraycopy(tree, 0, newarray, 0, tree.length);
        System.arraycopy(subTree, 0, newarray, tree.length, subTree.length);
        return newarray;
    }

    /**
     * Returns a string which is a copy of the given string with some
     * character entities (&gt,&lt,&amp,&apos,&quot) escaped.
     * 
     * @param s
     *            text to escape
     * @return a string which is a copy of the given string with some
     *         character entities escaped
     */

    public static String escapeText(String s) {

        StringBuffer sb = new StringBuffer();

        // s must not be null. Each character is looked up in the entity table, so "a<b & c"
        // becomes "a&lt;b &amp; c".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The c < 128 test keeps non-ASCII characters from indexing past the end of the
            // 128-slot table; such characters are copied as they are.
            if ((c < 128) && (chars[c] != null)) {
                sb.append(chars[c]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Prints the ConfigNode tree on the specified PrintStream.
     * Property values whose data type has no ObjectFactory are printed
     * with the NOT_SUPPORTED marker.
     * @param dumpProps if true, the method will print the properties
     * for every dumped ConfigNode, along with the child ConfigNode(s)
     * @param node the root ConfigNode in the dumped sub-tree of ConfigNode(s) 
     * @param out the stream to print to
     */
    public static void printConfigNodeTree(boolean dumpProps,
                                           ConfigNode node,
                                           PrintStream out) {
        // A null root prints the single line NULL and nothing else.
        if (node == null) {
            out.println("NULL"); //$NON-NLS-1$
            return;
        }

        out.println(node.getName());
        if (dumpProps) {
            // The root's properties are drawn with currentDepth 0 and totalDepth childrenCount +
            // 1, so printProps treats the root as last only when it has no children; with
            // children, its property lines carry a vertical bar that joins the child branches
            // drawn below.
            printProps(" ", node, out, 0, node.getChildrenCount() + 1); //$NON-NLS-1$
        }

        printNodeTree(" ", dumpProps, node, out); //$NON-NLS-1$
    }

    /**
     * Recursively prints the children of node, each as inset plus "+--" plus its name, followed by
     * its property lines and then its own subtree with a longer inset.
     */
    private static void printNodeTree(String inset,
                                      boolean dumpProps,
                                      ConfigNode node,
                                      PrintStream out) {
        if (node == null) {
            out.println(inset + "+--NULL"); //$NON-NLS-1$
            return;
        }
        // A leaf, or a node reporting a non-positive count, prints nothing more.
        int c = node.getChildrenCount();

        if (c <= 0) {
            return;
        } else {
            int i = 0;
            ConfigNode temp;
            // Children are ordered by name through cfgNodesComparator; because a TreeSet treats
            // comparator-equal elements as one, siblings sharing a name show only once.
            SortedSet sortedKeys = new TreeSet(cfgNodesComparator);
            sortedKeys.addAll(node.children());
            Iterator e = sortedKeys.iterator();
            while (e.hasNext()) {
                temp = (ConfigNode) e.next();
                out.println(inset + "+--" + temp.getName()); //$NON-NLS-1$
                if (dumpProps) {
                    // Passing i and c lets printProps tell whether this child is the last sibling,
                    // which picks the connector for its property lines.
                    printProps(inset, temp, out, i, c);
                }
                // The last sibling's subtree is indented with blanks and the others with "|  ", so
                // a vertical line continues only while more siblings follow. For root children x
                // and y, x's descendants get the inset " |  " and y's get four blanks.
                if (i == c - 1) {
                    printNodeTree(inset + "   ", dumpProps, temp, out); //$NON-NLS-1$
                } else {
                    printNodeTree(inset + "|  ", dumpProps, temp, out); //$NON-NLS-1$
                }
                i++;
            }
        }
    }

    /**
     * Prints every property of node in natural key order; keys are cast to String, so node.keys()
     * must yield strings. currentDepth equal to totalDepth - 1 marks node as the last sibling,
     * whose property lines use blanks instead of a vertical bar.
     */
    private static void printProps(String inset,
                                   ConfigNode node,
                                   PrintStream out,
                                   int currentDepth,
                                   int totalDepth) {
        SortedSet sortedKeys = new TreeSet(node.keys());
        Iterator sortedKeysIterator = sortedKeys.iterator();
        while (sortedKeysIterator.hasNext()) {
            String key = (String) sortedKeysIterator.next();
            Object value = node.getProperty(key);
            if (currentDepth != totalDepth - 1) {
                printProperty(inset + "|  +--", key, value, out); //$NON-NLS-1$
            } else {
                printProperty(inset + "   +--", key, value, out); //$NON-NLS-1$
            }
        }
    }

    private static void printProperty(String inset,
                                      String key,
                                      Object value,
                                      PrintStream out) {
        // The factory is chosen from the value itself and supplies both the type name shown in
        // braces and the value's text, giving lines of the form "(key = text) {type}".
        ObjectFactory factory = ObjectFactoryTracker.getFactory(value);

        if (factory != null) {
            String type = factory.getConfigTypeName(value);
            String val = factory.toString(value, type);
            out.println(inset + "(" + key + " = " + val //$NON-NLS-1$ //$NON-NLS-2$
                    + ") {" + type + "}"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // Without a factory the value's own toString form is printed with the NOT_SUPPORTED
            // tag.
            out.println(inset + " (" + key + " = " + value //$NON-NLS-1$ //$NON-NLS-2$
                    + ") {NOT_SUPPORTED}"); //$NON-NLS-1$
        }
    }

    /**
     * Prints the key and the specified value. The value will be converted
     * to string if the data-type is supported.
     */

    public static void printKeyValue(String key,
                                     Object value,
                                     boolean isProperty,
                                     PrintStream out) {
        // With isProperty false only the key is printed and toString receives a null type; with
        // true the line reads "key = text {type}".
        ObjectFactory factory = ObjectFactoryTracker.getFactory(value);

        if (factory != null) {
            String type = isProperty ? factory.getConfigTypeName(value) : null;
            String val = factory.toString(value, type);
            out.println(key + (isProperty ? " = " + val //$NON-NLS-1$
                    + " {" + type + "}" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else {
            out.println(key + (isProperty ? " = " + value //$NON-NLS-1$
                    + " {NOT_SUPPORTED}" : "")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Parses valueStr with the factory found for the type name; the result of the lookup is used
     * without a null check, so the type must have a factory, and any exception from parse reaches
     * the caller.
     */
    public static Object createObject(String type, String valueStr) throws Exception {
        ObjectFactory factory = getObjectFactoryByType(type);
        return factory.parse(valueStr, type);
    }

    /**
     * Looks up a factory by configuration type name; the two overloads below look one up by value
     * and by class.
     */
    public static ObjectFactory getObjectFactoryByType(String type) {
        return ObjectFactoryTracker.getFactory(type);
    }

    public static ObjectFactory getObjectFactory(Object o) {
        return ObjectFactoryTracker.getFactory(o);
    }

    public static ObjectFactory getObjectFactory(Class clazz) {
        return ObjectFactoryTracker.getFactory(clazz);
    }

    /**
     * Returns the data-types that are currently supported for
     * import/export/set operations.
     */

    public static String[] getSupportedTypes() {
        return ObjectFactoryTracker.getSupportedTypes();
    }

    /*
     * This class compares two objects of type <code>com.zalnoren.mbs.services.configtree.ConfigNode</code>.
     *
     * If cfgNode1's name is greater than cfgNode2's name in lexicographic order, the comparator returns a positive number.
     * if name1 is less than name2, a negative number is returned, 0 if both strings are equals
     */
    private static class CfgNodesComparator implements Comparator { 
        /**
         * This method compares configuration objects by their names
         * It compares obj1 to obj2 by using obj1's name and obj2's name.
         * If o1's name is greater than o2's name in lexicographic order, the comparator returns a positive number.
         * if o1's name is less than o2's name, a negative number is returned, 0 if both strings are equals.
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object o1, Object o2) { 

            // Both arguments must be ConfigNode instances with non-null names, or the cast or
            // compareTo throws.
            ConfigNode cfgNode1 = (ConfigNode) o1;
            ConfigNode cfgNode2 = (ConfigNode) o2;

            return cfgNode1.getName().compareTo(cfgNode2.getName());
        }
    };

    /**
     * This constant is used to sort configuration objects according their names
     */
    private static final CfgNodesComparator cfgNodesComparator = new CfgNodesComparator();

    /**
    * Adds the configuration of a <code>Configurable</code> to a zip file
    * @param zos the zip stream to write to
    * @param configurableRoot the root ConfigNode of the configurable; its name is the configurable type
    * @param format "bin" for a bin entry or "xml" for an xml entry
    * @return Status with success or error code and the configurable type as operation id
    * @throws CftException when format is not bin or xml.
    */
   public static Status exportZipConfig(ZipOutputStream zos,
                                            ConfigNode configurableRoot,
                                            String format) throws CftException{
       Status status = null;
       String configType = configurableRoot.getName();
       // The entry name is "configuration/" plus the root node's name plus an extension, e.g. a
       // root named net exported as bin gives "configuration/net.bin".
       String exportFile = ConfigTreeAdmin.CONFIGURATIONS_DIR + "/" + configType; //$NON-NLS-1$
       //choose the entry extension
       if (ConfigTreeAdmin.BIN.equalsIgnoreCase(format)) {
           exportFile = exportFile + '.' + ConfigTreeAdmin.BIN;
       } else {
           // Any format other than bin, including an unsupported one, gets the xml extension here;
           // the format itself is checked only in the try block.
           exportFile = exportFile + '.' + ConfigTreeAdmin.XML;
       }
       try {
           //write BIN
           if (ConfigTreeAdmin.BIN.equalsIgnoreCase(format)) {
               zos.putNextEntry(new ZipEntry(exportFile));
               // The DataOutputStream wrapper is never closed, so the zip stream stays open for
               // further entries.
               BinUtils.writeBin(configType, configurableRoot, new DataOutputStream(zos));
               zos.flush();
           } else if (ConfigTreeAdmin.XML.equalsIgnoreCase(format)) {
               zos.putNextEntry(new ZipEntry(exportFile));
               XMLUtils.toXML(configurableRoot, zos, configType);
               zos.flush();
           } else {
               // An unsupported format is thrown as a CftException rather than returned as an
               // error status; the finally block still runs on the way out.
               throw new CftException(configType, null, "Unsupported format data: " + format //$NON-NLS-1$
                       + ". It can be: " + ConfigTreeAdmin.BIN + " or " + ConfigTreeAdmin.XML, null, null); //$NON-NLS-1$ //$NON-NLS-2$
           }
       } catch (IOException e) {
           // An IOException while writing is logged and turned into a status with code 0 carrying
           // one CftError instead of being thrown.
           String msg = "Failed to export configurable [" + configType //$NON-NLS-1$
                   + "]. Reason: " + e.getMessage(); //$NON-NLS-1$
           
           Logger.error(ConfigUtils.LOG_LEVEL, msg, e);

           CftError err = new CftError(msg);
           status = Status.createStatus(Status.FAIL, configType);
           status.addError(err);
       } finally {
           try {
               // closeEntry runs whatever happened above; if it fails, any status built earlier is
               // replaced by a new error status.
               zos.closeEntry();
           } catch (IOException e) {
               String msg = "The zip entry can not be closed"; //$NON-NLS-1$
               Logger.error(ConfigUtils.LOG_LEVEL, msg, e);
               CftError err = new CftError(msg);
               status = Status.createStatus(Status.FAIL, configType);
               status.addError(err);
           }
       }
       // Code 1 is returned only when neither writing nor closing produced an error status.
       if(null == status) {
           status = Status.createStatus(Status.SUCCESS, configType);
       }
       return status;
    }

   /**
    * Imports the configuration of a <code>Configurable</code> from a zip stream
    * @param zin the zip stream positioned at the entry to read
    * @param configurableType the type of the configurable
    * @param format "bin" to read a bin entry, otherwise an xml entry is read.
    * @return the ConfigNode read from the entry
    * @throws Exception when reading or parsing fails
    */
   public static ConfigNode importZipConfig(ZipInputStream zin, String configurableType, String format) throws Exception,
    CftException {
       ConfigNode configNode = null;
       // The format is compared case-sensitively here, so only exactly "bin" reads binary data;
       // every other value, including "BIN", is parsed as XML.
       if (ConfigTreeAdmin.BIN.equals(format)) {
           // The caller must have positioned zin at the entry; the zip stream is not closed here,
           // so further entries can be read afterwards.
           InputStream in = new BufferedInputStream(zin);
           configNode = BinUtils.readBin(new DataInputStream(
                   new BufferedInputStream(in)));
       } else {
           InputStream in = new BufferedInputStream(zin);
           configNode = XMLUtils.parseXML(new BufferedInputStream(in),
                   configurableType);
       }
       return configNode;
   }
   
   /** Parses configuration tree path and gets the configured service type and its file name.
    * The file name is the path element that follows the "configuration" element; the type is
    * the file name without its extension.
    * @param path configuration tree path. It can be relative or absolute path.
    * @return The first element contains the service type and the second one is the file name,
    * or null if the path has no "configuration" element followed by a file name.
    */
   public static String[] parseConfigPath(String path)
   {
      // Scans tokens until the first one equal to "configuration" after trimming; the next token
      // is the file name, taken untrimmed. "/a/configuration/net.cfg.xml" gives {"net.cfg",
      // "net.cfg.xml"} because the extension is cut at the last dot.
      StringTokenizer st = new StringTokenizer(path, "/");
      while(st.hasMoreTokens())
      {
         String token = st.nextToken().trim();
         if(token.equals(ConfigTreeAdmin.CONFIGURATIONS_DIR))
         {
            String filename = st.hasMoreTokens() ? st.nextToken() : null;
            // A path ending in "configuration" has no file name and yields null, as does a path
            // without that element.
            if(filename == null)
               return null;
            int i = filename.lastIndexOf('.');
            // A file name without a dot serves as its own type, e.g. "net" gives {"net","net"}.
            String type = i != -1 ? filename.substring(0, i) : filename;
            return new String[] {type, filename};
         }
      }
      return null;
   }
   
   /** Parses configuration tree path so that given a path of the form '/node1/node2/node3', the return value will be a String array of the path tokens
    * @param path configuration tree path. It can be relative or absolute path.
    * @return String array with the names(String) of the nodes of the config path or null, if the path is incorrect
    * <ul> <li>if path is <code>null</code> returns <code>null</code>.
    * 		<li>if path is "" or the root "/", an empty string array is returned.
    * 
    */
   public static String[] parsePath(String path)
   {
	   
	   if(null == path){
		   return null;
	   }
	   // The empty path and the bare root are answered with an empty array before tokenizing.
	   if("".equals(path) || "/".equals(path)){
		   return new String[]{};
	   }
	  
      StringTokenizer st = new StringTokenizer(path, "/");
      // Here the path holds only slashes, e.g. "//", so no element is found and null is returned
      // instead of an empty array.
      if(!st.hasMoreTokens())
         return null;
      String result[] = new String[st.countTokens()];
      int i = 0;
      while(st.hasMoreTokens())
         result[i++] = st.nextToken().trim();
      return result;
   }
   
   /** Parses configuration tree path so that given a path of the form '/node1/node2/node3', the return value will be a List of the path tokens
    * @param path configuration tree path. It can be relative or absolute path.
    * @return <ul> <li>List with the names(String) of the nodes of the config path or null, if the path is incorrect
    * 		<li>if path is <code>null</code> returns <code>null</code>.
    * 
    */
   public static List parseToList(String path) {
	   if(null == path){
		   return null;
	   }
	   StringTokenizer st = new StringTokenizer(path, "/");
      // Unlike parsePath, the empty path and "/" give null here, since neither contains a token.
      if(!st.hasMoreTokens())
         return null;
      List result = new ArrayList();
      int i = 0;
      while(st.hasMoreTokens())
         result.add(st.nextToken().trim());
      return result;
	}
   
	public static String pathToString(String[] path) {
		// Null gives an empty string rather than "/"; a non-null array always yields a string
		// starting with a slash.
		if (path == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append('/');
		for (int i = 0; i < path.length; i++) {
			sb.append(i > 0 ? "/" : "").append(path[i]);
		}
		return sb.toString();
	}
	/**
	 *constructs and returns array of type Status[] containing objects from <code>list</code> parameter
	 * @param list with <code>Status</code> objects
	 * @return the array with the statuses, or null if <code>list</code> is null
	 */
	public static Status[] convertToStatusArray(List list) {
		Status[] arr = null;
		if (null != list) {
			// The array is sized to the list, so toArray fills it in place; an element that is not
			// a Status makes toArray throw ArrayStoreException.
			arr = new Status[list.size()];
			list.toArray(arr);
		}
		return arr;
	}
	
	/**
	 * Searches the specified array of Objects for the specified object. 
	 * @param o the object to search for
	 * @param arr the array of objects
	 * @return the index of the specified object or -1 if the object is not found in the arrays of objects
	 */
	public static int getIndex(Object o, Object[] arr){
		// A null object or array gives -1. Matching uses o.equals, so the first equal element wins
		// and null elements never match.
		if(null != o && null != arr){
			for (int i = 0; i < arr.length; i++) {
				if(o.equals(arr[i])){
					return i;
				}
			}
		}
		return -1;
	}

    /**
     * Two nulls are equal and one null is not; otherwise lengths and then elements must match.
     * Elements of val are compared with equals, so a null element in val throws
     * NullPointerException when reached.
     */
    public static boolean equalArr(String[] val, String[] val2){
		//check the objects references
	  if (val == null){
		  return val2 == null; 
	  }
	  if (val2 == null){
		  return false; 
	  }
	  //check the number of the attribute values
	  if (val.length != val2.length){ 
		  return false;
	  }
	  //now we need to check the attributes values themselves
	  for (int i = 0; i < val2.length; i++){
		  if (!val[i].equals(val2[i])){
			  return false;
		  }
	  }
	  return true;
	}
    /**
     * Same null and length rules as the String version, comparing bytes by value; the other
     * primitive overloads follow the same pattern.
     */
    public static boolean equalArr(byte[] val, byte[] val2){
      //check the objects references
  	  if (val == null){
  		  return val2 == null; 
  	  }
  	  if (val2 == null){
  		  return false; 
  	  }
  	  //check the number of the attribute values
  	  if (val.length != val2.length){ 
  		  return false;
  	  }
  	  //now we need to check the attributes values themselves
  	  for (int i = 0; i < val2.length; i++){
  		  if (val[i] != val2[i]){
  			  return false;
  		  }
  	  }
  	  return true;
  	}
    public static boolean equalArr(int[] val, int[] val2){
      //check the objects references
  	  if (val == null){
  		  return val2 == null; 
  	  }
  	  if (val2 == null){
  		  return false; 
  	  }
  	  //check the number of the attribute values
  	  if (val.length != val2.length){ 
  		  return false;
  	  }
  	  //now we need to check the attributes values themselves
  	  for (int i = 0; i < val2.length; i++){
  		  if (val[i] != val2[i]){
  			  return false;
  		  }
  	  }
  	  return true;
  	}
    public static boolean equalArr(char[] val, char[] val2){
      //check the objects references
  	  if (val == null){
  		  return val2 == null; 
  	  }
  	  if (val2 == null){
  		  return false; 
  	  }
  	  //check the number of the attribute values
  	  if (val.length != val2.length){ 
  		  return false;
  	  }
  	  //now we need to check the attributes values themselves
  	  for (int i = 0; i < val2.length; i++){
  		  if (val[i] != val2[i]){
  			  return false;
  		  }
  	  }
  	  return true;
  	}
    public static boolean equalArr(long[] val, long[] val2){
      //check the objects references
  	  if (val == null){
  		  return val2 == null; 
  	  }
  	  if (val2 == null){
  		  return false; 
  	  }
  	  //check the number of the attribute values
  	  if (val.length != val2.length){ 
  		  return false;
  	  }
  	  //now we need to check the attributes values themselves
  	  for (int i = 0; i < val2.length; i++){
  		  if (val[i] != val2[i]){
  			  return false;
  		  }
  	  }
  	  return true;
  	}
    public static boolean equalArr(boolean[] val, boolean[] val2){
      //check the objects references
  	  if (val == null){
  		  return val2 == null; 
  	  }
  	  if (val2 == null){
  		  return false; 
  	  }
  	  //check the number of the attribute values
  	  if (val.length != val2.length){ 
  		  return false;
  	  }
  	  //now we need to check the attributes values themselves
  	  for (int i = 0; i < val2.length; i++){
  		  if (val[i] != val2[i]){
  			  return false;
  		  }
  	  }
  	  return true;
  	}
    public static boolean equalArr(short[] val, short[] val2){
      //check the objects references
  	  if (val == null){
  		  return val2 == null; 
  	  }
  	  if (val2 == null){
  		  return false; 
  	  }
  	  //check the number of the attribute values
  	  if (val.length != val2.length){ 
  		  return false;
  	  }
  	  //now we need to check the attributes values themselves
  	  for (int i = 0; i < val2.length; i++){
  		  if (val[i] != val2[i]){
  			  return false;
  		  }
  	  }
  	  return true;
  	}
    /**
     * Floats are compared with !=, so a NaN element never equals itself and 0.0f equals -0.0f,
     * unlike java.util.Arrays.equals.
     */
    public static boolean equalArr(float[] val, float[] val2){
      //check the objects references
  	  if (val == null){
  		  return val2 == null; 
  	  }
  	  if (val2 == null){
  		  return false; 
  	  }
  	  //check the number of the attribute values
  	  if (val.length != val2.length){ 
  		  return false;
  	  }
  	  //now we need to check the attributes values themselves
  	  for (int i = 0; i < val2.length; i++){
  		  if (val[i] != val2[i]){
  			  return false;
  		  }
  	  }
  	  return true;
  	}
    /**
     * Doubles are compared with != as well, so NaN elements make arrays unequal and 0.0 matches
     * -0.0.
     */
    public static boolean equalArr(double[] val, double[] val2){
      //check the objects references
  	  if (val == null){
  		  return val2 == null; 
  	  }
  	  if (val2 == null){
  		  return false; 
  	  }
  	  //check the number of the attribute values
  	  if (val.length != val2.length){ 
  		  return false;
  	  }
  	  //now we need to check the attributes values themselves
  	  for (int i = 0; i < val2.length; i++){
  		  if (val[i] != val2[i]){
  			  return false;
  		  }
  	  }
  	  return true;
  	}
}
