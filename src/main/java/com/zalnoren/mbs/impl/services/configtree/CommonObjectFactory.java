/*
 * Converts configuration values between Java objects, type-name strings, text and a binary stream
 * form. The constructor fills two tables: one from a value's Class to its type name, one from that
 * name to a byte code. Each conversion method first turns the type name into that code through
 * getInternalType and then switches on it. toString pairs with parse for text, and writeObject
 * pairs with readObject for DataOutput/DataInput, where arrays and maps carry an int count before
 * their elements and map entries are read back by calling readObject again.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.ObjectFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Registers 19 value kinds (nine scalars including String, nine arrays, and Map), and the same 19
 * names appear in both lookup tables.
 */
public class CommonObjectFactory implements ObjectFactory{
  
  /**
   * These names are the keys of objectTypes, the values of objectClasses, and what
   * getSupportedTypes reports.
   */
  public static final String STRING_PROP     = "string"    ;//NLS_MUST_OK
  public static final String INT_PROP        = "int"        ;//NLS_MUST_OK
  public static final String CHAR_PROP        = "char"    ;//NLS_MUST_OK
  public static final String BYTE_PROP       = "byte"       ;//NLS_MUST_OK
  public static final String BOOLEAN_PROP    = "boolean"    ;//NLS_MUST_OK
  public static final String LONG_PROP       = "long"       ;//NLS_MUST_OK
  public static final String SHORT_PROP      = "short"       ;//NLS_MUST_OK
  public static final String DOUBLE_PROP     = "double"     ;//NLS_MUST_OK
  public static final String FLOAT_PROP      = "float"      ;//NLS_MUST_OK

  public static final String INT_ARRAY_PROP        = "int[]"        ;//NLS_MUST_OK
  public static final String CHAR_ARRAY_PROP        = "char[]"        ;//NLS_MUST_OK
  public static final String BYTE_ARRAY_PROP       = "byte[]"       ;//NLS_MUST_OK
  public static final String STRING_ARRAY_PROP       = "string[]"       ;//NLS_MUST_OK
  public static final String BOOLEAN_ARRAY_PROP    = "boolean[]"    ;//NLS_MUST_OK
  public static final String LONG_ARRAY_PROP       = "long[]"       ;//NLS_MUST_OK
  public static final String SHORT_ARRAY_PROP       = "short[]"       ;//NLS_MUST_OK
  public static final String FLOAT_ARRAY_PROP       = "float[]"       ;//NLS_MUST_OK
  public static final String DOUBLE_ARRAY_PROP     = "double[]"     ;//NLS_MUST_OK
  
  public static final String MAP_PROP     = "map"     ;//NLS_MUST_OK
  
  /**
   * Codes used only inside this class to drive the switches; 0 is deliberately absent, so
   * getInternalType's 0 for an unknown name always lands in a default branch.
   */
  public static final byte STRING_PROPERTY_TYPE = 1;
  public static final byte INT_PROPERTY_TYPE = 2;
  public static final byte BYTE_PROPERTY_TYPE = 3;
  public static final byte BOOLEAN_PROPERTY_TYPE = 4;
  public static final byte LONG_PROPERTY_TYPE = 5;
  public static final byte DOUBLE_PROPERTY_TYPE = 6;
  public static final byte FLOAT_PROPERTY_TYPE = 7;
  public static final byte BYTE_ARRAY_PROPERTY_TYPE = 8;
  public static final byte STRING_ARRAY_PROPERTY_TYPE = 9;
  public static final byte SHORT_PROPERTY_TYPE = 10;
  public static final byte CHAR_PROPERTY_TYPE = 11;
  public static final byte INT_ARRAY_PROPERTY_TYPE = 12;
  public static final byte CHAR_ARRAY_PROPERTY_TYPE = 13;
  public static final byte BOOLEAN_ARRAY_PROPERTY_TYPE = 14;
  public static final byte LONG_ARRAY_PROPERTY_TYPE = 15;
  public static final byte SHORT_ARRAY_PROPERTY_TYPE = 16;
  public static final byte FLOAT_ARRAY_PROPERTY_TYPE = 17;
  public static final byte DOUBLE_ARRAY_PROPERTY_TYPE = 18;
  public static final byte MAP_PROPERTY_TYPE = 19;
  
  /**
   * Looked up by exact Class, so only the registered classes match; Map is the one kind that
   * getTypeName and getConfigTypeName test by assignability before the lookup.
   */
  private java.util.Hashtable objectClasses = null;
  /**
   * Type name to boxed Byte code, consulted by getInternalType and by isSupported.
   */
  private java.util.Hashtable objectTypes = null;
  
  public CommonObjectFactory(){
    
    objectClasses = new java.util.Hashtable();
    
    objectClasses.put(String.class, STRING_PROP);
    objectClasses.put(Integer.class, INT_PROP);
    objectClasses.put(Character.class, CHAR_PROP);
    objectClasses.put(Byte.class, BYTE_PROP);
    objectClasses.put(Boolean.class, BOOLEAN_PROP);
    objectClasses.put(Long.class, LONG_PROP);
    objectClasses.put(Short.class, SHORT_PROP);
    
    objectClasses.put(Double.class, DOUBLE_PROP);
    objectClasses.put(Float.class, FLOAT_PROP);
    objectClasses.put(byte[].class, BYTE_ARRAY_PROP);
    objectClasses.put(String[].class, STRING_ARRAY_PROP);
    objectClasses.put(int[].class, INT_ARRAY_PROP);
    objectClasses.put(char[].class, CHAR_ARRAY_PROP);
    objectClasses.put(boolean[].class, BOOLEAN_ARRAY_PROP);
    objectClasses.put(long[].class, LONG_ARRAY_PROP);
    objectClasses.put(short[].class, SHORT_ARRAY_PROP);
    objectClasses.put(float[].class, FLOAT_ARRAY_PROP);
    objectClasses.put(double[].class, DOUBLE_ARRAY_PROP);
    // The interface itself is stored, so a HashMap's own class would miss an exact lookup; that is
    // why Map is handled by isAssignableFrom elsewhere.
    objectClasses.put(Map.class, MAP_PROP);
    
    
     // Every name registered above gets exactly one code here; adding a kind means adding a
     // constant, an entry in both tables and a case in each switch.
     objectTypes = new Hashtable();
     
     objectTypes.put(STRING_PROP, new Byte(STRING_PROPERTY_TYPE));
     objectTypes.put(INT_PROP, new Byte(INT_PROPERTY_TYPE));
     objectTypes.put(CHAR_PROP, new Byte(CHAR_PROPERTY_TYPE));
     objectTypes.put(BYTE_PROP, new Byte(BYTE_PROPERTY_TYPE));
     objectTypes.put(BOOLEAN_PROP, new Byte(BOOLEAN_PROPERTY_TYPE));
     objectTypes.put(LONG_PROP, new Byte(LONG_PROPERTY_TYPE));
     objectTypes.put(SHORT_PROP, new Byte(SHORT_PROPERTY_TYPE));
     objectTypes.put(DOUBLE_PROP, new Byte(DOUBLE_PROPERTY_TYPE));
     objectTypes.put(FLOAT_PROP, new Byte(FLOAT_PROPERTY_TYPE));
     objectTypes.put(BYTE_ARRAY_PROP, new Byte(BYTE_ARRAY_PROPERTY_TYPE));
     objectTypes.put(STRING_ARRAY_PROP, new Byte(STRING_ARRAY_PROPERTY_TYPE));
     objectTypes.put(INT_ARRAY_PROP, new Byte(INT_ARRAY_PROPERTY_TYPE));
     objectTypes.put(CHAR_ARRAY_PROP, new Byte(CHAR_ARRAY_PROPERTY_TYPE));
     objectTypes.put(BOOLEAN_ARRAY_PROP, new Byte(BOOLEAN_ARRAY_PROPERTY_TYPE));
     objectTypes.put(LONG_ARRAY_PROP, new Byte(LONG_ARRAY_PROPERTY_TYPE));
     objectTypes.put(SHORT_ARRAY_PROP, new Byte(SHORT_ARRAY_PROPERTY_TYPE));
     objectTypes.put(FLOAT_ARRAY_PROP, new Byte(FLOAT_ARRAY_PROPERTY_TYPE));
     objectTypes.put(DOUBLE_ARRAY_PROP, new Byte(DOUBLE_ARRAY_PROPERTY_TYPE));
     objectTypes.put(MAP_PROP, new Byte(MAP_PROPERTY_TYPE));
     
  }
  
  /**
   * Sized from the table, so the array is always full; element order follows Hashtable
   * enumeration, not the declaration order of the constants.
   */
  public String[] getSupportedTypes(){
    String[] types = new String[objectTypes.size()];
    int i = 0;
    for(Enumeration e = objectTypes.keys();e.hasMoreElements();){
      types[i] = (String) e.nextElement();
    	i++;
    }
    
    return types;
  }
  
   /**
    * Null is accepted because getInternalType treats a null type name as string.
    */
   public boolean isSupported(String type){
    if(type == null) return true;
    return objectTypes.containsKey(type);
  }
  
  /**
   * Any Map implementation, e.g. a HashMap, yields "map"; other classes need an exact match, so an
   * unregistered class such as an ArrayList gives null. A null clazz makes isAssignableFrom throw
   * NullPointerException.
   */
  public String getTypeName(Class clazz){
    if(Map.class.isAssignableFrom(clazz)){
      return MAP_PROP;
    }
    return (String) objectClasses.get(clazz);
  } 
  
  /**
   * Same rule as getTypeName but for an instance; o must not be null, because instanceof is false
   * for null and getClass is then called on it.
   */
  public String getConfigTypeName(Object o){
    if(o instanceof Map) return MAP_PROP;
    Class clazz = o.getClass();
    return (String) objectClasses.get(clazz);
  }
  
  /**
   * Array kinds and char go through XMLUtils or hex encoding; every other kind, including a null
   * type, falls to the value's own toString, so value must be non-null.
   */
  public String toString(Object value, String type){
    
    byte typeCode = getInternalType(type);
    switch(typeCode ){
      // Byte arrays use the public encodeByteArray so that callers outside this switch produce the
      // same text.
      case BYTE_ARRAY_PROPERTY_TYPE :return encodeByteArray((byte[])value);
      case STRING_ARRAY_PROPERTY_TYPE :return XMLUtils.toString((String[])value);
      case CHAR_PROPERTY_TYPE :return XMLUtils.toString(((Character)value).charValue());
      case INT_ARRAY_PROPERTY_TYPE :return XMLUtils.toString((int[])value);
      case CHAR_ARRAY_PROPERTY_TYPE :return XMLUtils.toString((char[])value);
      case BOOLEAN_ARRAY_PROPERTY_TYPE :return XMLUtils.toString((boolean[])value);
      case LONG_ARRAY_PROPERTY_TYPE :return XMLUtils.toString((long[])value);
      case SHORT_ARRAY_PROPERTY_TYPE :return XMLUtils.toString((short[])value);
      case FLOAT_ARRAY_PROPERTY_TYPE :return XMLUtils.toString((float[])value);
      case DOUBLE_ARRAY_PROPERTY_TYPE :return XMLUtils.toString((double[])value);
      default : return value.toString();
    }
     
  }
  
  /**
   * A null type returns value unchanged, as a string. An unknown name throws
   * IllegalArgumentException here, while the binary readers throw IOException for the same case.
   */
  public Object parse(String value, String type){
    
    byte typeCode = getInternalType(type);
    switch(typeCode ){
      case STRING_PROPERTY_TYPE : return value;    
      // decode accepts signs and radix prefixes: "0x1F" and "#1F" give 31, and a leading zero
      // means octal, so "010" gives 8, not 10.
      case INT_PROPERTY_TYPE : return Integer.decode(value);
      case BYTE_PROPERTY_TYPE : return new Byte(XMLUtils.parseByte(value)); 
      case BOOLEAN_PROPERTY_TYPE : return XMLUtils.parseBoolean(value)?Boolean.TRUE:Boolean.FALSE;
      case LONG_PROPERTY_TYPE : return Long.decode(value);
      case SHORT_PROPERTY_TYPE : return Short.decode(value);
      case DOUBLE_PROPERTY_TYPE : return new Double(Double.parseDouble(value));
      case FLOAT_PROPERTY_TYPE : return new Float(Float.parseFloat(value));
      case BYTE_ARRAY_PROPERTY_TYPE : return  decodeByteArray(value);   
      case STRING_ARRAY_PROPERTY_TYPE : return XMLUtils.parseArray(value);  
      case CHAR_PROPERTY_TYPE : return new Character(XMLUtils.parseChar(value));
      case INT_ARRAY_PROPERTY_TYPE : return XMLUtils.parseIntArray(value);
      case CHAR_ARRAY_PROPERTY_TYPE : return XMLUtils.parseCharArray(value);
      case BOOLEAN_ARRAY_PROPERTY_TYPE : return XMLUtils.parseBooleanArray(value);
      case LONG_ARRAY_PROPERTY_TYPE : return XMLUtils.parseLongArray(value);
      case SHORT_ARRAY_PROPERTY_TYPE : return XMLUtils.parseShortArray(value);
      case FLOAT_ARRAY_PROPERTY_TYPE : return XMLUtils.parseFloatArray(value);
      case DOUBLE_ARRAY_PROPERTY_TYPE : return XMLUtils.parseDoubleArray(value);
      // Maps have no text form here; a map type in text input is always rejected.
      case MAP_PROPERTY_TYPE :throw new IllegalArgumentException("Invalid attribute: value");
      default : throw new IllegalArgumentException("Unsupported object type: " + type);//NLS_MUST_OK
    }
    
  }
  
  
  /**
   * Reads exactly what writeObject writes for the same type name: fixed-width primitives, UTF
   * strings, and for arrays an int count followed by that many elements.
   */
  public java.lang.Object readObject(String objectType, java.io.DataInput in) throws IOException{
    byte type = getInternalType(objectType);
    
    switch(type){
      // A null objectType also lands here, since getInternalType maps null to string.
      case STRING_PROPERTY_TYPE: return  in.readUTF();
      case INT_PROPERTY_TYPE : return new Integer(in.readInt());
      case BYTE_PROPERTY_TYPE : return new Byte(in.readByte());
      case BOOLEAN_PROPERTY_TYPE : return new Boolean(in.readBoolean());
      case LONG_PROPERTY_TYPE : return new Long(in.readLong());
      case DOUBLE_PROPERTY_TYPE : return new Double(in.readDouble());
      case FLOAT_PROPERTY_TYPE : return new Float(in.readFloat());
      case BYTE_ARRAY_PROPERTY_TYPE : 
        // A negative count makes the array allocation throw NegativeArraySizeException; readFully
        // blocks until all size bytes arrive or throws EOFException.
        int size = in.readInt();
        byte[] value = new byte[size];
        in.readFully(value);
        return value;
      case STRING_ARRAY_PROPERTY_TYPE : 
        size = in.readInt();
        String[] value1 = new String[size];
        for(int i = 0; i < value1.length; i ++){
          value1[i] = in.readUTF();
        }
        return value1;
      case SHORT_PROPERTY_TYPE : return new Short(in.readShort());
      case CHAR_PROPERTY_TYPE : return new Character(in.readChar());
      case INT_ARRAY_PROPERTY_TYPE : 
        size = in.readInt();
        int[] value2 = new int[size];
        for(int i = 0; i < value2.length; i ++){
          value2[i] = in.readInt();
        }
        return value2;
      case CHAR_ARRAY_PROPERTY_TYPE : 
      	size = in.readInt();
        char[] value3 = new char[size];
        for(int i = 0; i < value3.length; i ++){
          value3[i] = in.readChar();
        }
        return value3;
      case BOOLEAN_ARRAY_PROPERTY_TYPE : 
        size = in.readInt();
      	boolean[] value4 = new boolean[size];
      	for(int i = 0; i < value4.length; i ++){
      	  value4[i] = in.readBoolean();
      	}
        return value4;
      case LONG_ARRAY_PROPERTY_TYPE : 
        size = in.readInt();
      	long[] value5 = new long[size];
      	for(int i = 0; i < value5.length; i ++){
      	  value5[i] = in.readLong();
      	}
        return value5;
      case SHORT_ARRAY_PROPERTY_TYPE : 
        size = in.readInt();
      	short[] value6 = new short[size];
      	for(int i = 0; i < value6.length; i ++){
      	  value6[i] = in.readShort();
      	}
        return value6;
      case FLOAT_ARRAY_PROPERTY_TYPE : 
        size = in.readInt();
      	float[] value7 = new float[size];
      	for(int i = 0; i < value7.length; i ++){
      	  value7[i] = in.readFloat();
      	}
        return value7;
      case DOUBLE_ARRAY_PROPERTY_TYPE : 
        size = in.readInt();
      	double[] value8 = new double[size];
      	for(int i = 0; i < value8.length; i ++){
      	  value8[i] = in.readDouble();
      	}
        return value8;
      // Each entry is read as key, type name, then value, with the value decoded by a recursive
      // call, so nested maps work to any depth; a repeated key keeps the later value, and the
      // result is always a HashMap.
      case MAP_PROPERTY_TYPE :
        size = in.readInt();
        Map value9 = new HashMap();
        for(int i = 0; i < size; i ++){
          String key = in.readUTF();
          String oType = in.readUTF();
          Object oValue = readObject(oType, in);
          value9.put(key, oValue);
        }
        return value9;
      default : throw new IOException("Unsupported object type: " + objectType);//NLS_MUST_OK
    }
  }
  /**
   * value must be an instance of the Java type the name stands for; a mismatch gives
   * ClassCastException, and a null value fails on unboxing or on reading an array length.
   */
  public void writeObject(String objectType, java.lang.Object value, java.io.DataOutput out) throws java.io.IOException{
    
    byte type = getInternalType(objectType);
    
    switch(type){
      // writeUTF limits the encoded string to 65535 bytes and throws UTFDataFormatException beyond
      // that.
      case STRING_PROPERTY_TYPE:{ String pValue = (String) value; out.writeUTF(pValue); } break; 
      case INT_PROPERTY_TYPE:{ int pValue = ((Integer) value).intValue(); out.writeInt(pValue);} break;  
      case BYTE_PROPERTY_TYPE : { byte pValue = ((Byte) value).byteValue(); out.writeByte(pValue); }   break;  
      case BOOLEAN_PROPERTY_TYPE : { boolean pValue = ((Boolean) value).booleanValue(); out.writeBoolean(pValue);} break;
      case LONG_PROPERTY_TYPE : { long pValue = ((Long) value).longValue(); out.writeLong(pValue);}   break;   
      case SHORT_PROPERTY_TYPE : { short pValue = ((Short) value).shortValue(); out.writeShort(pValue);}  break; 
      case DOUBLE_PROPERTY_TYPE : { double pValue = ((Double) value).doubleValue(); out.writeDouble(pValue); } break;
      case FLOAT_PROPERTY_TYPE : { float pValue = ((Float) value).floatValue(); out.writeFloat(pValue);} break; 
      // Count first, then raw bytes, matching the readFully call in readObject.
      case BYTE_ARRAY_PROPERTY_TYPE : { byte[] pValue = (byte[]) value; out.writeInt(pValue.length); out.write(pValue);}  break;  
      case STRING_ARRAY_PROPERTY_TYPE : { 
        String[] pValue = (String[])value; 
        out.writeInt(pValue.length); 
        for(int i = 0; i < pValue.length; i ++){
          out.writeUTF(pValue[i]);
        } 
      }   break;   
     case CHAR_PROPERTY_TYPE : { char pValue = ((Character) value).charValue(); out.writeChar(pValue);}   break; 
     case INT_ARRAY_PROPERTY_TYPE : {
       int[] pValue = (int[]) value; 
       out.writeInt(pValue.length);
       for(int i = 0; i < pValue.length; i ++){
         out.writeInt(pValue[i]);
       }
     }  break;
     case CHAR_ARRAY_PROPERTY_TYPE : {
       char[] pValue = (char[]) value; 
       out.writeInt(pValue.length);
       for(int i = 0; i < pValue.length; i ++){
         out.writeChar(pValue[i]);
       }
     }  break;
     case BOOLEAN_ARRAY_PROPERTY_TYPE : {
       boolean[] pValue = (boolean[]) value; 
       out.writeInt(pValue.length);
       for(int i = 0; i < pValue.length; i ++){
         out.writeBoolean(pValue[i]);
       }
     }  break;
     case LONG_ARRAY_PROPERTY_TYPE : {
       long[] pValue = (long[]) value; 
       out.writeInt(pValue.length);
       for(int i = 0; i < pValue.length; i ++){
        out.writeLong(pValue[i]);
       }
     }  break;
     case SHORT_ARRAY_PROPERTY_TYPE : {
       short[] pValue = (short[]) value; 
       out.writeInt(pValue.length);
       for(int i = 0; i < pValue.length; i ++){
        out.writeShort(pValue[i]);
       }
     }  break;
     case FLOAT_ARRAY_PROPERTY_TYPE : {
       float[] pValue = (float[]) value; 
       out.writeInt(pValue.length);
       for(int i = 0; i < pValue.length; i ++){
       out.writeFloat(pValue[i]);
       }
     }  break;
     case DOUBLE_ARRAY_PROPERTY_TYPE : {
       double[] pValue = (double[]) value; 
       out.writeInt(pValue.length);
       for(int i = 0; i < pValue.length; i ++){
        out.writeDouble(pValue[i]);
       }
     }  break;
     // The entry count is written before any entry; each key must be a String or the cast fails.
     // readObject expects a type name before each value, so BinUtils.writeObject has to emit that
     // name ahead of the value.
     case MAP_PROPERTY_TYPE :
       Map pValue = (Map) value;
       out.writeInt(pValue.size());
       for(Iterator it = pValue.entrySet().iterator(); it.hasNext();){
         Map.Entry e = (Map.Entry) it.next();
         String key = (String) e.getKey(); 
         // Reuses the parameter for the entry value; the map itself is already held in pValue.
         value = e.getValue();
         out.writeUTF(key);
         BinUtils.writeObject(value, out);
       }
       break;
     default : throw new IOException("Unsupported object type: " + objectType);//NLS_MUST_OK
     }
  }
  
  //------------------- private methods --------------------------
  private byte getInternalType(String objectType){
    // Null type names are read as string everywhere in this class, which is also why
    // isSupported(null) is true.
    if(objectType == null) return STRING_PROPERTY_TYPE;
    Byte typeCode = (Byte)objectTypes.get(objectType);
    // unknown types map to 0 so callers reach their "unsupported" branch
    if(typeCode == null) return 0;
    return typeCode.byteValue();
  }
  //------------------- public static methods --------------------------
  public static String encodeByteArray(byte[] array){
	   // Produces hex text through XMLUtils; toString uses this for the byte array kind.
	   return XMLUtils.toHex(array);
  }
  
  /**
   * Splits the text into pieces with XMLUtils.parseArray and turns each piece into one byte, so
   * the result has one element per piece.
   */
  public static byte[]  decodeByteArray(String bytestr){
    String[] str = XMLUtils.parseArray(bytestr);
    return initByteArray(str);
  }

  /**
   * Converts element by element in order; an empty input gives an empty byte array, and a null
   * input throws NullPointerException on str.length.
   */
  public static byte[] initByteArray(String[] str){
    	byte[] bytearray = new byte[str.length];
    	for (int i = 0; i < str.length; i++){
    		bytearray[i] = XMLUtils.parseByte(str[i]);
    	}
    	return bytearray;
    }
  
}
