/*
 * Holds one node of an in-memory configuration tree: a name, an insertion-ordered map of named
 * child nodes and an unordered map of named property values, with most accessors synchronized on
 * the node itself. addChild and setProperty keep child and property names apart by checking the
 * other map before inserting, while replaceChild skips that check. Both maps are created lazily
 * and set back to null when cleared, so the readers test for null and fall back to an empty
 * result. setMap and toMap convert between a subtree and nested java.util.Map data, clone copies a
 * subtree down to a chosen depth, and toString renders the tree as ASCII art through
 * printNodeTree.
 */
package com.zalnoren.mbs.services.configtree;

import com.zalnoren.mbs.impl.services.configtree.CftProperties;

import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The <code>ConfigNode</code> class is used as a representation of the node
 * concept of the data objects, contained in the Configuration Tree. It consists
 * of the following parts:
 *
 * <ul><li>name</li>
 * <li>a {@link java.util.Map} of its children -
 * {@link com.zalnoren.mbs.services.configtree.ConfigNode}s, keyed by their
 * names</li>
 * <li>an {@link java.util.HashMap} of its properties. The properties are in
 * form of: <em>namePropertyID=Value</em>.</li></ul>
 *
 * <p>A child and a property of the same node can not share a name.</p>
 */
public class ConfigNode implements Cloneable {

	public static final String NULL = "null";
	/**
	 * Null until the first child is added and again after removeChildren or clear; being a
	 * LinkedHashMap, enumeration, toMap and the printed tree follow insertion order.
	 */
	private Map children;
	private String name;
	/**
	 * Null until setProperty first runs and again after removeProperties or clear; being a
	 * HashMap, the order of keys(), entries() and printed properties is not defined.
	 */
	private HashMap props;
	/**
	 * Shared by all nodes and returned whenever a map is null; it is empty, so sharing it carries
	 * no state between callers.
	 */
	private static final Enumeration emptyEnumeration = new Vector(0).elements();

	public ConfigNode() {
	}

	/**
	 * Constructor
	 *
	 * @param name
	 *            node name
	 */
	public ConfigNode(String name) {
		// Goes through setName, so a null name throws IllegalArgumentException here; only the
		// no-argument constructor leaves the name null.
		this.setName(name);
	}

	/**
	 * Returns the number of the children which this node contains.
	 *
	 * @return the number of the contained children.
	 */
	public synchronized int getChildrenCount() {
		return children != null ? children.size() : 0;
	}

	/**
	 * Checks if the node contains a child with the specified name.
	 *
	 * @param name
	 *            - the name of the child which is expected
	 * @return <code>true</code> if the node contains a child with the
	 *         specified name, otherwise <code>false</code>.
	 */
	public synchronized boolean hasChild(String name) {
		if (children == null) {
			return false;
		}
		return children.containsKey(name);
	}

	/**
	 * Gets a child with the specified name.
	 *
	 * If there is no child with the specified name, the method returns
	 * <code>null</code>.
	 *
	 * @param name
	 *            the name of the child
	 * @return a child with the specified name or <code>null</code>
	 */
	public synchronized ConfigNode getChild(String name) {
		if (children == null) {
			return null;
		}
		return (ConfigNode) children.get(name);
	}

	/**
	 * Adds a child to the node. The name of the child must be non-null string
	 * value and it must not exist as existing property name or as another
	 * children exists with the same name.
	 *
	 * @param child
	 *            - the configuration node which will be added.
	 */
	public void addChild(ConfigNode child) {
		if (child == null) {
			throw new IllegalArgumentException("Can not add NULL child!");
		}

		String childName = child.getName();
		if (childName == null) {
			throw new IllegalArgumentException("Can not add child without name!");
		}

		// Keeps child and property names disjoint; the checks run under the same lock as the put.
		synchronized (this) {
			if (hasChild(childName) || hasProperty(childName))
				throw new IllegalArgumentException("Can not add the child. "
						+ "Duplicate child or property name: " + childName);

			createChildrenIfNeeded();
			children.put(childName, child);
		}
	}

	/**
	 * Adds a child to the node. The name of the child must be non-null string
	 * value, but it is not necessary that such a child exists in the children.
	 *
	 * @param child
	 *            - the configuration node which will be added.
	 */
	public void replaceChild(ConfigNode child) {
		// Unlike addChild, a null or nameless child is silently ignored and no property-name check
		// is made.
		if (child == null) {
			return;
		}

		String childName = child.getName();
		if (childName == null) {
			return;
		}

		synchronized (this) {
			createChildrenIfNeeded();
			// Overwrites any child with the same name; LinkedHashMap keeps a replaced key at its
			// original position, so the order of children does not change.
			children.put(childName, child);
		}
	}

	/**
	 * Removes a child from the node's children list.
	 *
	 * @param child
	 *            - the configuration node which will be removed.
	 */
	public void removeChild(ConfigNode child) {
		if (child == null) {
			return;
		}

		String childName = child.getName();
		if (childName == null) {
			return;
		}

		// Removal is by name, so whichever child currently holds that name is removed, even a
		// different instance from the argument.
		removeChild(childName);
	}

	/**
	 * Removes a child from the node's children list.
	 *
	 * @param childName
	 *            - the name of the child which will be removed.
	 */
	public synchronized void removeChild(String childName) {
		if (children != null) {
			children.remove(childName);
		}
	}

	/**
	 * Returns a children enumeration.
	 *
	 * @return a children enumeration.
	 */
	public synchronized Enumeration getChildren() {
		if (children == null) {
			return emptyEnumeration;
		} else {
			// Enumerates a live view of the map and the lock is released on return, so adding or
			// removing children while the enumeration is in use can make it fail with
			// ConcurrentModificationException.
			return Collections.enumeration(children.values());
		}
	}

	/**
	 * Returns a children collection.
	 *
	 * @return the children collection.
	 */
	public synchronized Collection children() {
		// Returns the map's live view, not a copy; after removeChildren sets the field to null, a
		// view obtained earlier still refers to the old, cleared map.
		return children != null ? children.values() : Collections.EMPTY_LIST;
	}

	/**
	 * Returns a set of children names.
	 *
	 * @return a set of children names.
	 */
	public synchronized Set childrenNames() {
		return children != null ? children.keySet() : Collections.EMPTY_SET;
	}

	/**
	 * Returns a set of children names and values.
	 *
	 * @return a set of children names and values.
	 */
	public synchronized Set childrenEntries() {
		return children != null ? children.entrySet() : Collections.EMPTY_SET;
	}

	/**
	 * Returns a set of properties names.
	 *
	 * @return a set of properties names.
	 */
	public synchronized Set keys() {
		// The fallback Collections.EMPTY_SET is immutable, while the non-empty result is a live
		// key view of props.
		return props != null ? props.keySet() : Collections.EMPTY_SET;
	}

	/**
	 * Returns a collection of properties values.
	 *
	 * @return a collection of properties values.
	 */
	public synchronized Collection values() {
		return props != null ? props.values() : Collections.EMPTY_LIST;
	}

	/**
	 * Returns a set of properties names and values.
	 *
	 * @return a set of properties names and values.
	 */
	public synchronized Set entries() {
		return props != null ? props.entrySet() : Collections.EMPTY_SET;
	}

	/**
	 * Returns an enumeration of the children's names.
	 *
	 * @return an enumeration of the children.
	 */
	public synchronized Enumeration getChildrenNames() {
		if (children == null) {
			return emptyEnumeration;
		} else {
			return Collections.enumeration(children.keySet());
		}
	}

	/**
	 * Removes the children of the node. After this operation, the method
	 * <tt>hasChild</tt> always returns <code>false</code> until a child is
	 * added.
	 */
	public synchronized void removeChildren() {
		if (children != null) {
			children.clear();
			// Clearing first also empties any view a caller still holds; dropping the map returns
			// the node to its lazily-empty state, and createChildrenIfNeeded allocates a fresh map
			// on the next add.
			children = null;
		}
	}

	/**
	 * Removes the properties of the node. After this operation, the methods
	 * <tt>hasProperty</tt> and <tt>getProperty</tt> always return the value
	 * <code>false</code> and <code>null</code> except if a property is
	 * added.
	 */
	public synchronized void removeProperties() {
		if (props != null) {
			props.clear();
			props = null;
		}
	}

	private synchronized void createChildrenIfNeeded() {
		if (children == null) {
			// The initial capacity of 10 only sizes the table; it does not limit the number of
			// children.
			children = new LinkedHashMap(10);
		}
	}

	/**
	 * Returns an {@link java.util.Enumeration} of the keys of the properties of
	 * the node.
	 *
	 * @return an {@link java.util.Enumeration} of the keys of the properties.
	 */
	public synchronized Enumeration propertyKeys() {
		return props != null ? Collections.enumeration(props.keySet()) : emptyEnumeration;
	}

	/**
	 * Returns an {@link java.util.Enumeration} of the values of the properties
	 * values.
	 *
	 * @return an {@link java.util.Enumeration} of the values of the properties
	 *         values.
	 */
	public synchronized Enumeration propertyValues() {
		return props != null ? Collections.enumeration(props.values()) : emptyEnumeration;
	}

	/**
	 * Gets the value of a property.
	 *
	 * @param key
	 *            - the name of the property
	 * @return the value of the property or <code>null</code> if the property
	 *         does not exist.
	 */
	public synchronized Object getProperty(String key) {
		return props != null ? props.get(key) : null;
	}

	/**
	 * Returns dictionary with node properties. A property of a configuration
	 * node is an entry in a key-value format.
	 *
	 * @return dictionary with node properties
	 */
	public synchronized Dictionary getAllProperties() {
		return getAllProperties(null);
	}

	/**
	 * Returns dictionary with node properties. A property of a configuration
	 * node is an entry in a key-value format.
	 *
	 * @param nameId
	 *            name id passed to the returned dictionary (can be
	 *            <code>null</code>)
	 * @return dictionary with node properties
	 */
	public synchronized Dictionary getAllProperties(String nameId) {
		// Builds a new CftProperties around this node on each call; nameId is passed through
		// unchanged, null included.
		return new CftProperties(this, nameId);
	}

	/**
	 * Sets a value for a property.
	 *
	 * @param key
	 *            - the name of the property
	 * @param value
	 *            - the value of the property
	 */
	public void setProperty(String key, Object value) {
		// The value is validated first: any value for which ConfigUtils.getObjectFactory returns
		// null is refused before the name is looked at.
		if (ConfigUtils.getObjectFactory(value) == null)
			throw new IllegalArgumentException("Unsupported ConfigNode value: " + value);
		// Only child names are checked here; an existing property with the same key is simply
		// overwritten by the put below.
		if (hasChild(key)) {
			throw new IllegalArgumentException("Can not set the property. " + "Duplicate child name: " + key);
		}

		synchronized (this) {
			if (props == null) {
				props = new HashMap(10);
			}
			props.put(key, value);
		}
	}

	/**
	 * Removes a property with the specified name.
	 *
	 * @param key
	 *            the name of the property which will be removed.
	 */
	public synchronized void removeProperty(String key) {
		if (props != null) {
			props.remove(key);
		}
	}

	/**
	 * Checks if the node contains properties.
	 *
	 * @return <code>true</code> if the node contains one or more properties,
	 *         otherwise <code>false</code>.
	 */
	public synchronized boolean hasProperties() {
		return props != null ? !props.isEmpty() : false;
	}

	/**
	 * Checks is the node contains a property with the specified name.
	 *
	 * @param name
	 *            the name of the property which is expected.
	 * @return <code>true</code> if the node contains the specified property,
	 *         otherwise <code>false</code>.
	 */
	public synchronized boolean hasProperty(String name) {
		if (props == null) {
			return false;
		} else {
			return props.containsKey(name);
		}
	}

	/**
	 * Resets the node's name and its children and properties.
	 */
	public synchronized void reset() {
		// The field is cleared directly because setName rejects null; afterwards getName returns
		// null, as for a node built with the no-argument constructor.
		name = null;
		clear();
	}

	/**
	 * Resets the node's children and properties.
	 */
	public synchronized void clear() {
		// Remove also the properties.
		if (props != null) {
			props.clear();
		}
		props = null;
		// removeChildren is synchronized on the same node; calling it while holding the lock works
		// because Java monitors are reentrant.
		removeChildren();
	}

	/**
	 * Returns the properties size of the node.
	 *
	 * @return the properties size of the node.
	 */
	public synchronized int propertiesSize() {
		return props != null ? props.size() : 0;
	}

	/**
	 * Returns the name of the node.
	 *
	 * @return the name of the node.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the node.
	 *
	 * @param name
	 *            the name of the node.
	 */
	public void setName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name can not be null!");
		}
		this.name = name;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Properties are always included; the result starts with a newline because printNodeTree
		// prefixes every line with one.
		printNodeTree(true, this, sb);
		return sb.toString();
	}

	/**
	 * Returns <tt>true</tt> if the specified object is a configuration node
	 * with the same name, the same properties and equal children as this
	 * configuration node. Array property values are compared element by
	 * element.
	 */
	public synchronized boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof ConfigNode)) {
			return false;
		}
		ConfigNode _node = (ConfigNode) obj;

		// Compare names.
		if (name == null) {
			if (_node.name != null) {
				return false;
			}
		} else {
			if (_node.name == null || !name.equals(_node.name)) {
				return false;
			}
		}

		// Compare properties.
		if (props == null) {
			if (_node.props != null) {
				return false;
			}
		} else {
			if (_node.props == null || props.size() != _node.props.size()) {
				return false;
			}

			// Walks this node's properties and looks each key up in the other node; a missing key
			// there means not equal. Array values are dispatched by element type to
			// ConfigUtils.equalArr because array equals() compares identity, and a type mismatch
			// such as int[] against long[] fails the instanceof test.
			for (Iterator iterator = props.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Object key = entry.getKey();
				Object val = entry.getValue();
				Object _val = _node.props.get(key);
				if (_val == null) {
					return false;
				}
				else if (val instanceof byte[]) {
					if (!(_val instanceof byte[]) || !ConfigUtils.equalArr((byte[]) val, (byte[]) _val)) {
						return false;
					}
				}
				else if (val instanceof int[]) {
					if (!(_val instanceof int[]) || !ConfigUtils.equalArr((int[]) val, (int[]) _val)){
						return false;
					}
				}
				else if (val instanceof char[]) {
					if (!(_val instanceof char[]) || !ConfigUtils.equalArr((char[]) val, (char[]) _val)) {
						return false;
					}
				}

				else if (val instanceof String[]) {
					if (!(_val instanceof String[]) || !ConfigUtils.equalArr((String[]) val, (String[]) _val)) {
						return false;
					}
				}

				else if (val instanceof long[]) {
					if (!(_val instanceof long[]) || !ConfigUtils.equalArr((long[]) val, (long[]) _val)) {
						return false;
					}
				}
				else if (val instanceof boolean[]) {
					if (!(_val instanceof boolean[]) || !ConfigUtils.equalArr((boolean[]) val, (boolean[]) _val)) {
						return false;
					}
				}
				else if (val instanceof short[]) {
					if (!(_val instanceof short[]) || !ConfigUtils.equalArr((short[]) val, (short[]) _val)) {
						return false;
					}
				}
				else if (val instanceof float[]) {
					if (!(_val instanceof float[]) || !ConfigUtils.equalArr((float[]) val, (float[]) _val)) {
						return false;
					}
				}
				else if (val instanceof double[]) {
					if (!(_val instanceof double[]) || !ConfigUtils.equalArr((double[]) val, (double[]) _val)) {
						return false;
					}
				}
				else if (!val.equals(_val)) {

					// Non-array property values are compared with equals().
					return false;
				}
			}
		}

		// Compare children.
		if (children == null) {
			if (_node.children != null) {
				return false;
			}
		} else {
			if (_node.children == null) {
				return false;
			}
			// Map.equals compares child names and calls equals on each pair of child nodes, so the
			// comparison recurses through the whole subtree.
			return children.equals(_node.children);
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Sums the hash codes of name, property keys and children, counting 0 for each part that is
		// null; property values are left out, since array values hash by identity.
		return (name != null ? name.hashCode() : 0) + (props != null ? props.keySet().hashCode() : 0)
				+ (children != null ? children.hashCode() : 0);
	}

	@SuppressWarnings("unused")
	private boolean equalStringArr(String[] val, String[] val2) {
		if (val == null) {
			return val2 == null;
		}
		if (val2 == null) {
			return false;
		}
		if (val.length != val2.length) {
			return false;
		}
		for (int i = 0; i < val2.length; i++) {
			if (!val[i].equals(val2[i])) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unused")
	private boolean equalByteArr(byte[] val, byte[] val2) {
		if (val == null) {
			return val2 == null;
		}
		if (val2 == null) {
			return false;
		}
		if (val.length != val2.length) {
			return false;
		}
		for (int i = 0; i < val2.length; i++) {
			if (val[i] != val2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates and returns a clone of this configuration node. The cloned object
	 * contains the same name, properties and children as this configuration
	 * node.
	 */
	public synchronized Object clone() throws CloneNotSupportedException {
		// A depth of -1 selects full-depth copying in clone(int).
		return this.clone( -1);
	}

	/**
	 * Clones this node down to the given depth of children; a depth of 0
	 * copies no children, a negative depth copies the whole subtree.
	 */
	public synchronized Object clone(int depth) throws CloneNotSupportedException {
		// Built with the no-argument constructor because the source name may be null and setName
		// would throw on it.
		ConfigNode cloneObj = new ConfigNode();

		String name = this.getName();
		if (name != null)
			cloneObj.setName(name);

		if (props != null) {
			Iterator it = props.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry propertyEntry = (Map.Entry) it.next();
				// setProperty stores the same value object, so array values are shared between
				// original and clone rather than duplicated; its value check also runs again for
				// each entry.
				cloneObj.setProperty( (String) propertyEntry.getKey(), propertyEntry.getValue());
			}
		}

		// Each level passes depth - 1: with depth 1 the children are cloned with depth 0, keeping
		// their properties but no grandchildren; a negative depth only decreases and never reaches
		// 0, so the whole subtree is copied.
		if ( (children != null) && (depth != 0)) {
			// Save the copies of child configurations.
			Iterator it = children.keySet().iterator();
			while (it.hasNext()) {
				String childCNName = (String) it.next();

				ConfigNode cn = this.getChild(childCNName);
				cloneObj.addChild( (ConfigNode) cn.clone(depth - 1));
			}
		}
		return cloneObj;
	}

	public synchronized Map toMap() {
		// HashMap.clone is shallow: the map is new but property values, arrays included, are the
		// same objects as in this node.
		Map result = (props != null) ? (Map) props.clone() : new HashMap();

		if (children != null) {
			for (Iterator it = children.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// Each child becomes a nested map under its own name; a property with the same key
				// would be replaced by the child's map.
				result.put(entry.getKey(), ((ConfigNode) entry.getValue()).toMap());
			}
		}
		return result;
	}

	public synchronized void setMap(Map data) {
		// Existing children and properties are discarded first, so the node ends up holding only
		// what data describes; the name is kept.
		this.clear();
		if (data != null) {

			for (Iterator i = data.keySet().iterator(); i.hasNext();) {
				// Keys are cast to String, so a map with any other key type fails here with
				// ClassCastException.
				String key = (String) i.next();

				Object val = data.get(key);

				// Null values are dropped; neither a property nor a child is created for them.
				if (null == val) {
					// ignore.
					continue;
				} else if (val instanceof Object[]) {
					Object[] array = (Object[]) val;
					setArray(key, array);
				} else if (val instanceof List) {
					setArray(key, ( (List) val).toArray());
				} else if (val instanceof Map) {
					// A nested map becomes a child node named by the key and is filled by calling
					// setMap recursively.
					ConfigNode child = new ConfigNode();
					child.setName(key);
					child.setMap( (Map) val);
					this.addChild(child);
				} else {
					// Any other value becomes a property and must pass setProperty's value check.
					this.setProperty(key, val);
				}
			}
		}
	}

	private void setArray(String key, Object[] array) {
		// Null and empty arrays leave no trace: no property and no child is created for the key.
		if ( (array == null) || (array.length == 0)) {
			// skip
		} else {
			Object result;
			// Tried in order: an all-String array becomes a String[] property, an array of Numbers
			// each within 0..255 becomes a byte[] property, anything else becomes a child node.
			// Example: {1, 300} fails the byte test at 300, so it is stored as a child with
			// properties "0"=1 and "1"=300.
			if (null != (result = getStringArray(array))) {
				this.setProperty(key, result);
			} else if (null != (result = getByteArray(array))) {
				this.setProperty(key, result);
			} else {
				// An existing child of that name is reused, so the indexed properties are added
				// beside whatever it already holds.
				ConfigNode child = this.getChild(key);
				if (null == child) {
					// create new child
					child = new ConfigNode();
					child.setName(key);
					this.addChild(child);
				}

				for (int x = 0; x < array.length; x++) {
					// The element index as a decimal string is the property name; each element
					// must still pass setProperty's value check.
					child.setProperty(Integer.toString(x), array[x]);
				}
			}
		}
	}

	private static String[] getStringArray(Object[] array) {
		if (array == null) {
			return null;
		} else if (array instanceof String[]) {
			// An array whose runtime type is already String[] is returned as is, without copying.
			return (String[]) array;
		} else {
			for (int i = 0; i < array.length; i++) {
				if (! (array[i] instanceof String)) {
					return null;
				}
			}
			// Reached only when every element is a String, so arraycopy into a String[] cannot
			// fail with ArrayStoreException.
			String[] result = new String[array.length];
			System.arraycopy(array, 0, result, 0, array.length);
			return result;
		}
	}

	private static byte[] getByteArray(Object[] array) {
		if (array == null) {
			return null;
		}
		byte[] result = new byte[array.length];
		for (int i = 0; i < array.length; i++) {
			if (! (array[i] instanceof Number)) {
				return null;
			}
			// intValue truncates fractions before the range test (3.7 becomes 3); values 128..255
			// wrap into negative bytes, so 200 is stored as -56. A null or non-Number element
			// makes the whole conversion return null.
			int n = ( (Number) array[i]).intValue();
			if ( (n < 0) || (n > 255)) {
				return null;
			}
			result[i] = (byte) n;
		}
		return result;
	}

	public static void printNodeTree(boolean dumpProps, ConfigNode node, StringBuffer sb) {
		sb.append("\n" + node.getName());
		if (dumpProps) {
			// The root's properties get totalDepth = childrenCount + 1 with currentDepth 0, so the
			// vertical bar is drawn beside them only when the root has children: with 0 children,
			// 0 == 1 - 1 picks the blank inset.
			printProps(" ", node, sb, 0, node.getChildrenCount() + 1);
		}

		printNodeTree(" ", dumpProps, node, sb);
	}

	private static void printNodeTree(String inset, boolean dumpProps, ConfigNode node, StringBuffer sb) {
		int c = node.getChildrenCount();
		int i = 0;
		for (Iterator it = node.children().iterator(); it.hasNext(); i++) {
			ConfigNode temp = (ConfigNode) it.next();
			sb.append("\n" + inset + "+--" + temp.getName());
			if (dumpProps) {
				// The same index and count decide whether this child's property lines carry the
				// vertical bar.
				printProps(inset, temp, sb, i, c);
			}

			// The last child (i == c - 1) continues with blank indentation because no sibling line
			// follows it; earlier children continue with "|  " so the vertical line reaches the
			// next sibling. Example: with three children, the third passes inset plus three spaces
			// to its own subtree.
			if (i == c - 1) {
				printNodeTree(inset + "   ", dumpProps, temp, sb);
			} else {
				printNodeTree(inset + "|  ", dumpProps, temp, sb);
			}
		}
	}

	private static void printProps(String inset, ConfigNode node, StringBuffer sb, int currentDepth, int totalDepth) {
		for (Iterator it = node.entries().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			String key = (String) e.getKey();
			Object value = e.getValue();
			if (currentDepth != totalDepth - 1) {
				printProperty(inset + "|  " + "+--", key, value, sb);
			} else {
				printProperty(inset + "   " + "+--", key, value, sb);
			}
		}
	}

	private static void printProperty(String inset, String key, Object value, StringBuffer sb) {
		String val = getValueAsString(value);
		String type = getValueType(value);
		sb.append("\n" + inset + "(" + key + "=" + val + ") {" + type + "}");
	}

	private static String getValueAsString(Object value) {
		if (value instanceof byte[]) {
			return "[" + arrayToString( (byte[]) value) + "]";
		} else if (value instanceof short[]) {
			return "[" + arrayToString( (short[]) value) + "]";
		} else if (value instanceof String[]) {
			return "[" + arrayToString( (String[]) value) + "]";
		} else {
			// Any other array type, such as int[], falls through to toString and prints as its
			// class-and-hash text rather than its elements.
			return value.toString();
		}
	}

	private static String getValueType(Object value) {
		if (value instanceof byte[]) {
			return "byte[]";
		} else if (value instanceof short[]) {
			return "short[]";
		} else if (value instanceof String[]) {
			return "string[]";
		}

		String className = value.getClass().getName();
		if (className.startsWith("java.lang")) {
			// Strips the 10-character "java.lang." prefix, so java.lang.Integer prints as Integer;
			// other classes keep their fully qualified name.
			return className.substring(10, className.length());
		} else {
			return value.getClass().getName();
		}
	}

	/**
	 * Joins elements with ", "; null and empty arrays both give an empty string, which
	 * getValueAsString then prints as [].
	 */
	private static String arrayToString(byte[] array) {
		if (array == null || array.length == 0) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i < array.length - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	private static String arrayToString(String[] array) {
		if (array == null || array.length == 0) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i < array.length - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	private static String arrayToString(short[] array) {
		if (array == null || array.length == 0) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i < array.length - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}
}
