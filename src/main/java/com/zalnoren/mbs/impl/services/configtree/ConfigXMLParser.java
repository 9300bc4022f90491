/*
 * Builds a ConfigNode tree from an XML pull parser stream. parseConfig walks events until the end
 * of the document and hands the start tag it meets to parseNode. parseNode reads the name
 * attribute, recurses into nested config elements and adds property elements through
 * parseProperty. parseProperty either converts one value with ConfigUtils.createObject or, for
 * type "map", recurses to collect nested properties into a HashMap. The nodePath list is shared
 * across the recursion: each level pushes a name before descending and pops it after returning, so
 * it holds the current path for error reports.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Configuration tree XML representation parser.
 *  
 */
public class ConfigXMLParser {

    public static final String CONFIG_TAG = "config";

    public static final String PROPERTY_TAG = "property";

    public static final String KEY_ATTRIBUTE = "key";

    public static final String TYPE_ATTRIBUTE = "type";

    public static final String VALUE_ATTRIBUTE = "value";

    /**
     * Parses the XML pull parser's content from the current position until
     * the end of the document.
     * 
     * @param pull
     *            - the XML pull parser.
     * @return the parsed node.
     */
    public ConfigNode parseConfig(XmlPullParser pull, String configType, ArrayList nodePath) throws XmlPullParserException, IOException, CftException {
        // The loop starts from whatever event the parser is already on, so callers may pass a
        // parser that has not yet been advanced.
        int eventType = pull.getEventType();
        String tagName = null;
        // Remembers the previous event so text can be judged by where it occurs; -1 means no event
        // has been seen yet.
        int oldEventType = -1;
        ConfigNode result = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG :
                    tagName = pull.getName();
                    // Only the first character of the tag name is checked, so an element whose
                    // name starts with 'c' is parsed as a config node; any other start tag here
                    // raises IllegalArgumentException rather than CftException.
                    if (tagName.charAt(0) == 'c') {
                        result = parseNode(pull, configType, nodePath);
                    } else {
                        throw new IllegalArgumentException("Invalid XML!");
                    }
                    break;
                case XmlPullParser.TEXT :
                    // Non-empty text right after the document start is rejected; text after any
                    // other event is ignored.
                    if (oldEventType == XmlPullParser.START_DOCUMENT) {
                        String text = pull.getText();
                        if (text != null && text.length() > 0) {
                            throw new CftException(configType, null, "Invalid XML content!", null, null);
                        }
                    }
                    break;
            }
            oldEventType = eventType;
            eventType = pull.next();
        }
        return result;
    }

    /**
     * Parses a configuration node.
     * 
     * @param pull
     *            - the XML pull parser.
     * @param nodePath
     *            - the current node path (including the parent node).
     * @return the parsed node.
     */
    private ConfigNode parseNode(XmlPullParser pull, String configType, List nodePath) throws CftException, XmlPullParserException, IOException {
        // The name attribute is read with no namespace and is required; if it is absent the whole
        // parse stops.
        String configName = pull.getAttributeValue(null, "name");
        if (configName == null) {
            throw new CftException(configType, XMLUtils.convertToStrArray(nodePath), "Parse Error! Missing 'name' attribute of <config> tag!", null, null);
        }
        ConfigNode configNode = new ConfigNode(configName);
        // nextTag skips whitespace and stops at the next start or end tag, so the loop ends at
        // this element's own end tag once each child has consumed its own end tag.
        while (pull.nextTag() != XmlPullParser.END_TAG) {
            String tagName = pull.getName();
            // Children are told apart by first character as well: 'c' for nested nodes, 'p' for
            // properties.
            if (tagName.charAt(0) == 'c') {
                // The current node's name is pushed before recursion and popped afterwards, so
                // nodePath names the ancestors of the element being parsed; inside a child of node
                // "net", nodePath ends with "net".
                nodePath.add(configNode.getName());
                ConfigNode child = parseNode(pull, configType, nodePath);
                configNode.addChild(child);
                nodePath.remove(nodePath.size() - 1);
            } else if (tagName.charAt(0) == 'p') {
                String key = pull.getAttributeValue(null, KEY_ATTRIBUTE);
                if (key == null) {
                    String msg = "Parse Error! Invalid <property> '> " + "Missing 'key' attribute!";
                    throw new CftException(configType, XMLUtils.convertToStrArray(nodePath), msg, null, null);
                }
                // null is passed as target so the converted value, or the filled map for type map,
                // comes back directly instead of being stored in a map.
                Object value = parseProperty(pull, configType, nodePath, null);
                configNode.setProperty(key, value);
            }
        }
        return configNode;
    }

    /**
     * Parses a configuration property.
     * 
     * @param pull
     *            - the XML pull parser.
     * @param nodePath
     *            - the current node path (including the parent node).
     * @param target
     *            - the map object to put the parsed value.
     * 
     * @return the parsed value.
     */
    private Object parseProperty(XmlPullParser pull, String configType, List nodePath, Map target) throws CftException, XmlPullParserException, IOException {
        Object result = null;
        String key = pull.getAttributeValue(null, KEY_ATTRIBUTE);
        if (key == null) {
            String msg = "Parse Error! Invalid <property> " + "'Missing 'key' attribute!";
            throw new CftException(configType, XMLUtils.convertToStrArray(nodePath), msg, null, null);
        }
        // A missing type attribute yields null, which is passed on to ConfigUtils.createObject for
        // non-map properties.
        String type = pull.getAttributeValue(null, TYPE_ATTRIBUTE);
        // Each nested element of a map property is parsed recursively with the shared map as
        // target and this key pushed on nodePath; nested entries can themselves be maps.
        if (CommonObjectFactory.MAP_PROP.equals(type)) {
            Map nested = new HashMap(10, 11.f);
            result = nested;
            while (pull.nextTag() != XmlPullParser.END_TAG) {
                nodePath.add(key);
                parseProperty(pull, configType, nodePath, nested);
                nodePath.remove(nodePath.size() - 1);
            }
        }else {
        	// Scalar properties need a value attribute; only one nextTag call follows, so the
        	// element is expected to have no children before its end tag.
        	String valueStr = pull.getAttributeValue(null, VALUE_ATTRIBUTE);
            if (valueStr == null) {
                String msg = "Parse Error! Invalid <property> " + "'Missing 'value' attribute!";
                throw new CftException(configType, XMLUtils.convertToStrArray(nodePath), msg, key, null);
            }
            try {
                // Any exception from the conversion or from advancing the parser is wrapped in a
                // CftException carrying the key and raw value string, with the original message
                // appended.
                result = ConfigUtils.createObject(type, valueStr);
                pull.nextTag();
            } catch (Exception e) {
                String msg = "Parse Error! Invalid property. " + e.getMessage();
                throw new CftException(configType, XMLUtils.convertToStrArray(nodePath), msg, key, valueStr);
            }
        }
        // With a target map the value is stored under its key and the map itself is returned, so a
        // recursive caller gets back the map it is filling.
        if (target != null) {
            target.put(key, result);
            result = target;
        }

        return result;
    }

    /**
     * Copies the node names of the list into a string array (for using in
     * exception).
     */
    public static String[] convertToStrArray(List nodeList) {
        // Returns null when the list is null; otherwise the array has one slot per list entry.
        String[] arr = null;
        if (nodeList != null) {
            arr = new String[nodeList.size()];
            for (int i = 0; i < arr.length; i++)
                arr[i] = (String) nodeList.get(i);
        }
        return arr;
    }
}
