package com.zalnoren.mbs.services.configtree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Supports importing, exporting and other operations for specific data type(s).
 * It is responsible for the conversion of values of the supported data types
 * to and from strings and binary streams.
 */
public interface ObjectFactory {

    /**
     * Returns a String array containing the supported data type(s).
     * @return the String array containing the supported data types
     */
    String[] getSupportedTypes();

    /**
     * Checks if the specified data type is supported by the service.
     * @param type the data type to check for support
     * @return true if the type is supported or false otherwise
     */
    boolean isSupported(String type);

    /**
     * Returns the String id's of the data type implemented by the provided class.
     * @param cls a class of a data type
     * @return String id of the data type implemented by the
     * provided class or null in case this data type is not supported.
     */
    String getTypeName(Class cls);

    /**
     * Finds the XML/BIN data type of the object value. Note,that if the XML/BIN type
     * cannot be determined then null should be returned.
     * @param value
     * @return the XML/BIN data type of the object value
     */
    String getConfigTypeName(Object value);

    /**
     * Converts the specified object to a String value that can be set as XML/BIN element for this data type.
     * @param value the value of data of supported type(s)
     * @param configType (from getConfigTypeName(Object) method)
     * @return the string representation of the specified value
     */
    String toString(Object value, String configType);

    /**
     * Transforms a <code>String</code> to an object of the form used by getConfig() and setConfig() methods.
     * @param value String
     * @param configType The ConfigNode type.
     * @return the parsed <code>value</code> as object of type compatible with the getConfig() and setConfig()
     * methods and with the specified <code>type</code>
     */
    Object parse(String value, String configType);

    /**
     * Writes an Object of the specified type to DataOutput.
     * @param type the data type of the held property value
     * @param value the value to be put in the stream
     * @param out the DataOutput to write the value to. 
     * @throws IOException
     */
	void writeObject(String type, Object value, DataOutput out) throws IOException;

    /**
     *Reads a value of the defined type from the DataInput
     * and creates an instance of the type usable by the Config Tree.
     * @param type the data type of the held ConfigNode property value
     * @param in the DataInput from which to read
     * @return the value read
     * @throws IOException
     */
    Object readObject(String type, DataInput in) throws IOException;
}
