/*
 * Serializes a ConfigNode tree to a binary stream and back. Each node is written as its name in
 * UTF (the marker "null" for an absent node), then an int property count followed by key and typed
 * value pairs, then an int child count followed by each child recursively. Values are written as a
 * type name plus factory-specific data. Writing finds the factory through ObjectFactoryTracker and
 * reading through ConfigUtils, so both sides need a factory for every type used.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.ObjectFactory;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class BinUtils {
    public static final String NULL = "null";
    
    public static ConfigNode readBin(DataInput din) throws Exception {
        // A name equal to the marker ends the read, and no further bytes are consumed for this
        // node.
        String name = din.readUTF();
        if(NULL.equals(name)) {
            return null;
        }

        ConfigNode cn =  new ConfigNode(name);

        // read properties
        int propLen = din.readInt();
        if(propLen>0){
            for(int i=0; i<propLen ; i++) {
                String key = din.readUTF();
                Object value = readObject(din);
                // Null values are dropped, so the node can get fewer properties than the count
                // read.
                if(value!=null) {
                    cn.setProperty(key, value);
                }  
            }

        }
        // read children
        int chLen = din.readInt();
        if(chLen>0) {
            for(int i=0; i<chLen; i++) {
                // Children are read depth-first in the order written, mirroring writeBin.
                ConfigNode child = readBin(din);
                cn.addChild(child);
            }
        }
        return cn;
    }
    
    public static void writeBin(String configurableType, ConfigNode cn, DataOutput dout)
    throws IOException {
	    if(cn==null) {
	        dout.writeUTF(NULL);
	        return;
	    }
	    
	    if(cn.getName()!=null) {
	        dout.writeUTF(cn.getName());
	    } else {
	        dout.writeUTF(NULL);
	    }
	    
	    // write properties
	    if(cn.hasProperties()) {
	        // A node with properties a and b and one childless child is written as name, 2, a,
	        // value, b, value, 1, then the child's name, 0, 0.
	        dout.writeInt(cn.propertiesSize());
	        Iterator it=cn.keys().iterator();
	        while (it.hasNext()) {
	            String key=(String)it.next();
		        Object value =cn.getProperty(key);
		        if(value!=null) {
		            dout.writeUTF(key);
			        writeObject(value,dout);
		        }	          
	        }
	    } else {
	        dout.writeInt(0);  //number of properties
	    }
	    
	    // write children
	    if(cn.getChildrenCount()>0) {
	        dout.writeInt(cn.getChildrenCount());
	        Iterator it=cn.children().iterator();
	        while (it.hasNext()) {
	            ConfigNode child = (ConfigNode)it.next();
                writeBin(configurableType, child, dout);
	        }
	    } else {
	        dout.writeInt(0);  //number of children
	    }
    }
    
    public static void toBinFile(String configurableType, ConfigNode node, OutputStream os) throws IOException
	{
        // The stream is wrapped but neither flushed nor closed, so the caller keeps ownership of
        // os.
        DataOutputStream out = new DataOutputStream(os);
	    writeBin(configurableType, node, out);
	}
    
	public static ConfigNode fromBin(InputStream is) throws Exception{	    
        return readBin(new DataInputStream(is));
	}
    
	 public static Object readObject(DataInput din) throws IOException {
	        String type = din.readUTF();
	        // The marker maps to a null type, which is looked up like any other type name.
	        if (type.equals(NULL)) {
	            type = null;
	        }

	        ObjectFactory f = ConfigUtils.getObjectFactoryByType(type);
	        if (f != null) {
	            return f.readObject(type, din);
	        } else {
	            throw new IOException("Unsupported type: " + type); //$NON-NLS-1$
	        }
	    }

	    public static void writeObject(Object value, DataOutput dout) throws IOException {
	        ObjectFactory f = ObjectFactoryTracker.getFactory(value);

	        if (f != null) {
	            String type = f.getConfigTypeName(value);

	            // The type name goes first so that readObject can choose the same factory before
	            // reading the data.
	            dout.writeUTF(type);

	            f.writeObject(type, value, dout);
	        } else {
	            throw new IOException("Unsupported object: " + value.getClass().getName()); //$NON-NLS-1$
	        }
	    }
}
