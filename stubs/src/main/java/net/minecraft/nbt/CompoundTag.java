// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a named-value NBT map with the standard binary form (write/read) for the host's save files.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Values are held as plain Java numbers, strings and arrays rather than as tag objects, unlike the
 * host, so only compounds and lists count as tags here.
 */
public class CompoundTag implements Tag {
    /** Values: Byte, Short, Integer, Long, Float, Double, String, byte[], int[], long[], CompoundTag, ListTag. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return Collections.unmodifiableSet(values.keySet()); }

    public int size() { return values.size(); }

    public boolean isEmpty() { return values.isEmpty(); }

    public void putByte(String key, byte v) { values.put(key, v); }

    public void putShort(String key, short v) { values.put(key, v); }

    public void putInt(String key, int v) { values.put(key, v); }

    public void putLong(String key, long v) { values.put(key, v); }

    public void putFloat(String key, float v) { values.put(key, v); }

    public void putDouble(String key, double v) { values.put(key, v); }

    public void putString(String key, String v) { values.put(key, v); }

    public void putBoolean(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }

    public void putByteArray(String key, byte[] v) { values.put(key, v); }

    public void putIntArray(String key, int[] v) { values.put(key, v); }

    public void putLongArray(String key, long[] v) { values.put(key, v); }

    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    /** Stores a compound or list; returns the tag stored before, if it was one. */
    public Tag put(String key, Tag tag) {
        Object old = values.put(key, tag);
        // A replaced number, string or array gives null here, where the host returns the previous
        // tag of any type.
        return old instanceof Tag t ? t : null;
    }

    public void remove(String key) { values.remove(key); }

    public boolean contains(String key) { return values.containsKey(key); }

    public boolean contains(String key, int type) {
        int actual = getTagType(key);
        return actual == type || (type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE);
    }

    public byte getTagType(String key) { return typeOf(values.get(key)); }

    public boolean hasUUID(String key) { return values.get(key) instanceof int[] a && a.length == 4; }

    public UUID getUUID(String key) {
        if (!(values.get(key) instanceof int[] a) || a.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4, but found " + values.get(key));
        }
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }

    public byte getByte(String key) { return number(key).byteValue(); }

    public short getShort(String key) { return number(key).shortValue(); }

    public int getInt(String key) { return number(key).intValue(); }

    public long getLong(String key) { return number(key).longValue(); }

    public float getFloat(String key) { return number(key).floatValue(); }

    public double getDouble(String key) { return number(key).doubleValue(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }

    public byte[] getByteArray(String key) { return values.get(key) instanceof byte[] a ? a : new byte[0]; }

    public int[] getIntArray(String key) { return values.get(key) instanceof int[] a ? a : new int[0]; }

    public long[] getLongArray(String key) { return values.get(key) instanceof long[] a ? a : new long[0]; }

    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under key if its elements are of the given type (or it is empty); else a new empty list. */
    public ListTag getList(String key, int elementType) {
        if (values.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) {
            return l;
        }
        return new ListTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, copyValue(v)));
        return c;
    }

    /** Copies every key of other into this tag, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        other.values.forEach((k, v) -> {
            if (v instanceof CompoundTag oc && values.get(k) instanceof CompoundTag mine) {
                mine.merge(oc);
            } else {
                values.put(k, copyValue(v));
            }
        });
        return this;
    }

    static Object copyValue(Object v) {
        if (v instanceof Tag t) {
            return t.copy();
        }
        if (v instanceof byte[] a) {
            return a.clone();
        }
        if (v instanceof int[] a) {
            return a.clone();
        }
        return v instanceof long[] a ? a.clone() : v;
    }

    static byte typeOf(Object v) {
        if (v instanceof Tag t) {
            return t.getId();
        }
        if (v instanceof Byte) {
            return TAG_BYTE;
        }
        if (v instanceof Short) {
            return TAG_SHORT;
        }
        if (v instanceof Integer) {
            return TAG_INT;
        }
        if (v instanceof Long) {
            return TAG_LONG;
        }
        if (v instanceof Float) {
            return TAG_FLOAT;
        }
        if (v instanceof Double) {
            return TAG_DOUBLE;
        }
        if (v instanceof byte[]) {
            return TAG_BYTE_ARRAY;
        }
        if (v instanceof String) {
            return TAG_STRING;
        }
        if (v instanceof int[]) {
            return TAG_INT_ARRAY;
        }
        return (byte) (v instanceof long[] ? TAG_LONG_ARRAY : TAG_END);
    }

    // ---- binary form: the standard NBT payload of a compound (entries, then TAG_END) ----

    /** Host side: writes this compound's payload in the NBT binary format. */
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.writeByte(typeOf(e.getValue()));
            out.writeUTF(e.getKey());
            writeValue(out, e.getValue());
        }
        out.writeByte(TAG_END);
    }

    /** Host side: reads a compound written by {@link #write}. */
    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        // Nothing bounds nesting depth or total size in this stub; the host reads through an
        // accounter that rejects input past its depth and byte limits.
        for (byte type = in.readByte(); type != TAG_END; type = in.readByte()) {
            String key = in.readUTF();
            tag.values.put(key, readValue(in, type));
        }
        return tag;
    }

    static void writeValue(DataOutput out, Object v) throws IOException {
        switch (typeOf(v)) {
            case TAG_BYTE -> out.writeByte((Byte) v);
            case TAG_SHORT -> out.writeShort((Short) v);
            case TAG_INT -> out.writeInt((Integer) v);
            case TAG_LONG -> out.writeLong((Long) v);
            case TAG_FLOAT -> out.writeFloat((Float) v);
            case TAG_DOUBLE -> out.writeDouble((Double) v);
            case TAG_STRING -> out.writeUTF((String) v);
            case TAG_BYTE_ARRAY -> {
                out.writeInt(((byte[]) v).length);
                out.write((byte[]) v);
            }
            case TAG_INT_ARRAY -> {
                out.writeInt(((int[]) v).length);
                for (int i : (int[]) v) {
                    out.writeInt(i);
                }
            }
            case TAG_LONG_ARRAY -> {
                out.writeInt(((long[]) v).length);
                for (long l : (long[]) v) {
                    out.writeLong(l);
                }
            }
            case TAG_COMPOUND -> ((CompoundTag) v).write(out);
            case TAG_LIST -> ((ListTag) v).write(out);
            default -> throw new IOException("Cannot write " + v);
        }
    }

    static Object readValue(DataInput in, byte type) throws IOException {
        switch (type) {
            case TAG_BYTE: return in.readByte();
            case TAG_SHORT: return in.readShort();
            case TAG_INT: return in.readInt();
            case TAG_LONG: return in.readLong();
            case TAG_FLOAT: return in.readFloat();
            case TAG_DOUBLE: return in.readDouble();
            case TAG_STRING: return in.readUTF();
            case TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return a;
            }
            case TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return a;
            }
            case TAG_COMPOUND: return read(in);
            case TAG_LIST: return ListTag.read(in);
            default: throw new IOException("Unknown tag type " + type);
        }
    }

    // ---- text form (SNBT-like), for display ----

    static String toText(Object v) {
        if (v instanceof String s) {
            // Strings always get double quotes here; the host's text form uses single quotes
            // instead when the first quote mark inside the string is a double one.
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        if (v instanceof Byte b) {
            return b + "b";
        }
        if (v instanceof Short s) {
            return s + "s";
        }
        if (v instanceof Long l) {
            return l + "L";
        }
        if (v instanceof Float f) {
            return f + "f";
        }
        if (v instanceof Double d) {
            return d + "d";
        }
        if (v instanceof byte[] a) {
            // Elements carry no suffix here, so a byte array of 1 and 2 prints [B;1,2]; the host's
            // text form writes [B;1B,2B], and also suffixes long array elements with L, which the
            // long array branch below does not.
            return "[B;" + Arrays.toString(a).replace("[", "").replace("]", "").replace(" ", "") + "]";
        }
        if (v instanceof int[] a) {
            return "[I;" + Arrays.toString(a).replace("[", "").replace("]", "").replace(" ", "") + "]";
        }
        if (v instanceof long[] a) {
            return "[L;" + Arrays.toString(a).replace("[", "").replace("]", "").replace(" ", "") + "]";
        }
        return String.valueOf(v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : toText(k)).append(':').append(toText(v));
        });
        return sb.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || c.values.size() != values.size()) {
            return false;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!Arrays.deepEquals(new Object[] {e.getValue()}, new Object[] {c.values.get(e.getKey())})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() { return toString().hashCode(); }
}
