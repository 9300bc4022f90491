package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.ObjectFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLUtils {

  public static final String MINUS_CHAR = "-";
  public static final String DIEZ_CHAR = "#";
  public static final String ZERO_CHAR = "0";
  public static final String RAD16_0x = "0x";
  public static final String RAD16_0X = "0X";
  public static final String DOT_ZERO = ".0";

  public static final String NEW_LINE = "\r\n";
  public static final char SINGLE_QUOTE = '"';
  public static final String TAB = "  ";

  public static final String START_CONFIG_TAG = "<config";
  public static final String END_CONFIG_TAG = "</config>" + NEW_LINE;
  public static final String START_PROPERTY_TAG = "<property";
  public static final String END_PROPERTY_TAG = "</property>" + NEW_LINE;

  public static final byte[] END_CONFIG_TAG_BYTES = END_CONFIG_TAG.getBytes();

  public static ConfigXMLParser parser = null;

  public static ConfigNode parseXML(InputStream io, String configurableType) throws IOException, CftException {
    if (parser == null) {
      parser = new ConfigXMLParser();
    }
    XmlPullParser xmlParser = new KXmlParser();
    ConfigNode config = null;
    ArrayList nodePath = new ArrayList(10);
    try {
      xmlParser.setInput(io, "UTF-8");
      config = parser.parseConfig(xmlParser, configurableType, nodePath);
    } catch (XmlPullParserException e) {
      throw new CftException(configurableType, XMLUtils.convertToStrArray(nodePath), "Error XML parsing on line: " + e.getLineNumber(), null, null);
    }
    return config;
  }

  // --------------------------------XML generation

  public static void toXML(ConfigNode root, OutputStream out, String configurableType) throws IOException, CftException {
    PrintWriter w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "utf-8")));
    configToXML(root, configurableType, new ArrayList(10), "", w);
    w.flush();
    if (w.checkError()) {
      throw new IOException("Error writing the XML of " + configurableType);
    }
  }

  private static void configToXML(ConfigNode configNode, String configurableType, List path, String offSet, PrintWriter w)
      throws IOException, CftException {
    if (configNode == null) {
      return;
    }
    w.print(offSet);
    w.print(START_CONFIG_TAG);
    String name = configNode.getName();
    path.add(name);
    if (name != null) {
      w.print(" name=");
      w.print(SINGLE_QUOTE);
      w.print(ConfigUtils.escapeText(name));
      w.print(SINGLE_QUOTE);
    }
    w.print(">");
    w.print(NEW_LINE);

    if (configNode.propertiesSize() > 0) {
      Iterator it = configNode.entries().iterator();
      while (it.hasNext()) {
        Map.Entry e = (Map.Entry) it.next();
        String key = (String) e.getKey();
        Object value = e.getValue();
        if (value instanceof Map) {
          mapToXML(key, (Map) value, configurableType, path, offSet + TAB, w);
        } else {
          w.print(offSet);
          propertyToXml(key, value, configurableType, path, w);
        }
      }
    }
    for (Iterator it = configNode.children().iterator(); it.hasNext();) {
      configToXML((ConfigNode) it.next(), configurableType, path, offSet + TAB, w);
    }

    w.print(offSet);
    w.print(END_CONFIG_TAG);
    path.remove(path.size() - 1);
  }

  public static void mapToXML(String name, Map map, String configurableType, List path, String offSet, PrintWriter w)
      throws IOException, CftException {
    w.print(offSet);
    w.print(START_PROPERTY_TAG);
    path.add(name);
    if (name != null) {
      w.print(" key=");
      w.print(SINGLE_QUOTE);
      w.print(ConfigUtils.escapeText(name));
      w.print(SINGLE_QUOTE);
    }
    w.print(" type=");
    w.print(SINGLE_QUOTE);
    w.print(CommonObjectFactory.MAP_PROP);
    w.print(SINGLE_QUOTE);
    w.print(">");
    w.print(NEW_LINE);
    Iterator it = map.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry) it.next();
      String key = (String) e.getKey();
      Object value = e.getValue();
      if (value instanceof Map) {
        mapToXML(key, (Map) value, configurableType, path, offSet + TAB, w);
      } else {
        w.print(offSet);
        propertyToXml(key, value, configurableType, path, w);
      }
    }
    w.print(offSet);
    w.print(END_PROPERTY_TAG);
    path.remove(path.size() - 1);
  }

  private static void propertyToXml(String key, Object value, String configurableType, List path, PrintWriter w)
      throws CftException {
    ObjectFactory factory = ObjectFactoryTracker.getFactory(value);
    if (factory == null) {
      String msg = "Unsupported config type: " + value.getClass().getName();
      throw new CftException(configurableType, XMLUtils.convertToStrArray(path), msg, key, value.toString());
    }
    String type = factory.getConfigTypeName(value);
    String valueStr = factory.toString(value, type);

    w.print(TAB);
    w.print(START_PROPERTY_TAG);
    w.print(" key=");
    w.print(SINGLE_QUOTE);
    w.print(key != null ? ConfigUtils.escapeText(key) : key);
    w.print(SINGLE_QUOTE);
    w.print(" value=");
    w.print(SINGLE_QUOTE);
    w.print(ConfigUtils.escapeText(valueStr));
    w.print(SINGLE_QUOTE);
    w.print(" type=");
    w.print(SINGLE_QUOTE);
    w.print(type);
    w.print(SINGLE_QUOTE);
    w.print("/>");
    w.print(NEW_LINE);
  }

// --------------------------------End of XML generation

  private static class CfgNodesComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      ConfigNode cfgNode1 = (ConfigNode) o1;
      ConfigNode cfgNode2 = (ConfigNode) o2;

      return cfgNode1.getName().compareTo(cfgNode2.getName());
    }
  }

  private static final CfgNodesComparator cfgNodesComparator = new CfgNodesComparator();

  public static String[] convertToStrArray(List list) {
    String[] arr = null;
    if (list != null) {
      arr = new String[list.size()];
      list.toArray(arr);
    }
    return arr;
  }

  public static ConfigNode fromXML(String configurableType, InputStream is) throws IOException, CftException {
    return parseXML(is, configurableType);
  }

  public static String[] parseArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    ArrayList list = new ArrayList();
    String s = null;
    for (int i = 0; st.hasMoreTokens(); i++) {
      s = (s != null) ? s + st.nextToken() : st.nextToken().trim();
      // a trailing backslash escapes the comma, so the next token is joined to this one
      if (s.length() > 0 && s.charAt(s.length() - 1) == '\\') {
        char[] chars = s.toCharArray();
        chars[s.length() - 1] = ',';
        s = new String(chars);
        continue;
      } else {
        list.add(s);
        s = null;
      }
    }
    String[] res = new String[list.size()];
    return (String[]) list.toArray(res);
  }

  public static int[] parseIntArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    int[] intArray = new int[st.countTokens()];
    String s = null;
    for (int i = 0; st.hasMoreTokens(); ++i) {
      s = st.nextToken().trim();
      intArray[i] = (s != null) ? Integer.decode(s).intValue() : 0;
    }
    return intArray;
  }

  public static char[] parseCharArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    char[] charArray = new char[st.countTokens()];
    String s = null;
    for (int i = 0; st.hasMoreTokens(); ++i) {
      s = st.nextToken().trim();
      charArray[i] = parseChar(s);
    }
    return charArray;
  }

  public static char parseChar(String s) {
    char c;
    if (s.length() == 1) {
      c = s.toCharArray()[0];
    } else {
      if (s.startsWith("\\u")) {
        int code = Integer.parseInt(s.substring(2), 16);
        c = (char) code;
        if ((code < 0) || (code > 65535)) {
          throw new IllegalArgumentException("Invalid char: " + s);
        }
      } else {
        throw new IllegalArgumentException("Invalid char: " + s);
      }
    }
    return c;
  }

  public static boolean parseBoolean(String value) {
    return ((value != null) && (value.length() == 4) && (value.trim().equalsIgnoreCase("true")));
  }

  public static byte parseByte(String nm) throws NumberFormatException {
    int radix = 10;
    int index = 0;
    boolean negative = false;
    if (nm.startsWith(MINUS_CHAR)) {
      negative = true;
      index++;
    }

    int ind = nm.indexOf(DOT_ZERO);
    if (ind != -1) {
      nm = nm.substring(0, ind);
    }

    if (nm.startsWith(RAD16_0x, index) || nm.startsWith(RAD16_0X, index)) {
      index += 2;
      radix = 16;
    } else if (nm.startsWith(DIEZ_CHAR, index)) {
      index++;
      radix = 16;
    } else if (nm.startsWith(ZERO_CHAR, index) && nm.length() > 1 + index) {
      index++;
      radix = 8;
    }

    if (nm.startsWith(MINUS_CHAR, index)) {
      throw new NumberFormatException("Negative sign in wrong position");
    }

    Integer result;
    try {
      String digits = (negative) ? new String(MINUS_CHAR + nm.substring(index)) : nm.substring(index);

      result = Integer.valueOf(digits, radix);
    } catch (NumberFormatException e) {
      throw new NumberFormatException("Can not cast to byte'" + nm + "'");
    }
    return result.byteValue();
  }

  public static boolean[] parseBooleanArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    boolean[] booleanArray = new boolean[st.countTokens()];
    String s = null;
    for (int i = 0; st.hasMoreTokens(); ++i) {
      s = st.nextToken().trim();
      booleanArray[i] = (s != null) ? parseBoolean(s) : false;
    }
    return booleanArray;
  }

  public static long[] parseLongArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    long[] longArray = new long[st.countTokens()];
    String s = null;
    for (int i = 0; st.hasMoreTokens(); ++i) {
      s = st.nextToken().trim();
      longArray[i] = (s != null) ? Long.decode(s).longValue() : 0L;
    }
    return longArray;
  }

  public static short[] parseShortArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    short[] shortArray = new short[st.countTokens()];
    String s = null;
    for (int i = 0; st.hasMoreTokens(); ++i) {
      s = st.nextToken().trim();
      shortArray[i] = (s != null) ? Short.decode(s).shortValue() : (short) 0;
    }
    return shortArray;
  }

  public static float[] parseFloatArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    float[] floatArray = new float[st.countTokens()];
    String s = null;
    for (int i = 0; st.hasMoreTokens(); ++i) {
      s = st.nextToken().trim();
      floatArray[i] = (s != null) ? Float.parseFloat(s) : 0F;
    }
    return floatArray;
  }

  public static double[] parseDoubleArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    double[] doubleArray = new double[st.countTokens()];
    String s = null;
    for (int i = 0; st.hasMoreTokens(); ++i) {
      s = st.nextToken().trim();
      doubleArray[i] = (s != null) ? Double.parseDouble(s) : 0D;
    }
    return doubleArray;
  }

  public static String toHex(byte[] array) {
    if ((array == null) || (array.length == 0)) {
      return "";
    }
    
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; ++i) {
      String bs = Integer.toHexString(array[i] & 0xff);
      bs = bs.toUpperCase();
      if (bs.length() == 1) {
        bs = "0" + bs;
      }
      sb.append(RAD16_0x).append(bs);
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(String[] array) {
    if ((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; ++i) {
      sb.append(escapeComma(array[i]));
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(int[] array) {
    if ((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; ++i) {
      sb.append(array[i]);
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(char[] array) {
    if ((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; ++i) {
      sb.append(toString(array[i]));
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(boolean[] array) {
    if ((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; ++i) {
      sb.append((array[i]) ? "true" : "false");
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(long[] array) {
    if ((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; ++i) {
      sb.append(array[i]);
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(short[] array) {
    if ((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; ++i) {
      sb.append(array[i]);
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(float[] array) {
    if ((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; ++i) {
      sb.append(array[i]);
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(double[] array) {
    if ((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; ++i) {
      sb.append(array[i]);
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(char c) {
    if (Character.isDigit(c) || Character.isLetter(c)) {
      return String.valueOf(c);
    }
    String s = Integer.toHexString(c);
    switch (s.length()) {
      case 0:
        s = "\\u0000";
        break;
      case 1:
        s = "\\u000" + s;
        break;
      case 2:
        s = "\\u00" + s;
        break;
      case 3:
        s = "\\u0" + s;
        break;
      case 4:
        s = "\\u" + s;
        break;
      default:
        throw new IllegalArgumentException("Invalid character: " + c);
    }

    return s;
  }
  
  public static String escapeComma(String string) {
    int i = string.indexOf(',');
    if (i == -1) {
      return string;
    }
    return string.substring(0, i) + "\\," + escapeComma(string.substring(i + 1));
  }
}
