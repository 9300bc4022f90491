/*
 * Stand-in for the platform's DB: a handle on one alias's in-memory store, kept by the DBManager
 * stand-in. Paths are String arrays from the top level; backup and restore use a format of this
 * stand-in's own. Written from how this bundle calls it.
 */
package com.zalnoren.mbs.services.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DB {
    private final DBNode root;
    private boolean closed;

    DB(DBNode root) {
        this.root = root;
    }

    void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    private DBNode find(String[] path) {
        DBNode node = root;
        for (int i = 0; path != null && i < path.length && node != null; i++) {
            node = node.children.get(path[i]);
        }
        return node;
    }

    private DBNode create(String[] path) {
        DBNode node = root;
        for (String name : path) {
            node = node.children.computeIfAbsent(name, n -> new DBNode(true));
        }
        return node;
    }

    /** The names of the children of path; every mode lists them all. */
    public String[] list(String[] path, byte mode) throws IOException {
        synchronized (root) {
            DBNode node = find(path);
            return node == null ? new String[0] : node.children.keySet().toArray(new String[0]);
        }
    }

    public DBNode getNode(String[] path) throws IOException {
        synchronized (root) {
            DBNode node = find(path);
            return node != null ? node : new DBNode(false);
        }
    }

    public boolean isPresent(String[] path) throws IOException {
        return getNode(path).isValid();
    }

    public void setValue(String[] path, int value) throws IOException {
        setValue(path, Integer.valueOf(value), (byte) 4);
    }

    /** Creates the path and sets its value; type 0 with a null value leaves the node empty. */
    public void setValue(String[] path, Object value, byte type) throws IOException {
        synchronized (root) {
            DBNode node = create(path);
            if (type == 0 && value == null) {
                node.children.clear();
            }
            node.value = value;
            node.type = type;
        }
    }

    public Object getValue(String[] path) throws IOException {
        synchronized (root) {
            DBNode node = find(path);
            return node == null ? null : node.value;
        }
    }

    /** The type code of the node's value; 0 means no value. */
    public byte getType(String[] path) throws IOException {
        synchronized (root) {
            DBNode node = find(path);
            return node == null ? 0 : node.type;
        }
    }

    /** Deletes the node with its whole subtree. */
    public void delete(String[] path) throws IOException {
        synchronized (root) {
            DBNode parent = find(java.util.Arrays.copyOf(path, path.length - 1));
            if (parent != null) {
                parent.children.remove(path[path.length - 1]);
            }
        }
    }

    /** Writes the whole store; the stream is flushed, not closed. */
    public void backup(OutputStream out) throws IOException {
        DataOutputStream dout = new DataOutputStream(out);
        synchronized (root) {
            write(root, dout);
        }
        dout.flush();
    }

    /** Replaces the store's content, for every handle, with what backup wrote; the stream stays open. */
    public void restore(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        synchronized (root) {
            root.children.clear();
            read(root, din);
        }
    }

    private static void write(DBNode node, DataOutputStream out) throws IOException {
        out.writeByte(node.type);
        switch (node.type) {
            case 0: break;
            case 2: writeBytes(((String) node.value).getBytes(StandardCharsets.UTF_8), out); break;
            case 4: out.writeInt((Integer) node.value); break;
            case 8: out.writeLong((Long) node.value); break;
            case 10: out.writeBoolean((Boolean) node.value); break;
            case 12: writeBytes(node.value instanceof Byte ? new byte[] {(Byte) node.value} : (byte[]) node.value, out); break;
            case 16: out.writeFloat((Float) node.value); break;
            case 18: out.writeDouble((Double) node.value); break;
            default: throw new IOException("Unsupported type: " + node.type);
        }
        out.writeInt(node.children.size());
        for (Map.Entry<String, DBNode> e : node.children.entrySet()) {
            out.writeUTF(e.getKey());
            write(e.getValue(), out);
        }
    }

    private static void read(DBNode node, DataInputStream in) throws IOException {
        node.type = in.readByte();
        switch (node.type) {
            case 0: node.value = null; break;
            case 2: node.value = new String(readBytes(in), StandardCharsets.UTF_8); break;
            case 4: node.value = in.readInt(); break;
            case 8: node.value = in.readLong(); break;
            case 10: node.value = in.readBoolean(); break;
            case 12: node.value = readBytes(in); break;
            case 16: node.value = in.readFloat(); break;
            case 18: node.value = in.readDouble(); break;
            default: throw new IOException("Unsupported type: " + node.type);
        }
        for (int n = in.readInt(); n > 0; n--) {
            DBNode child = new DBNode(true);
            node.children.put(in.readUTF(), child);
            read(child, in);
        }
    }

    private static void writeBytes(byte[] b, DataOutputStream out) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }
}
