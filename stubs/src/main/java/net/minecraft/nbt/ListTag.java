// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: an NBT list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override
    public byte getId() { return TAG_LIST; }

    public int getElementType() { return type; }

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int index, Tag tag) {
        check(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        check(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return old;
    }

    private void check(Tag tag) {
        if (type != TAG_END && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
        type = tag.getId();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag l ? l : new ListTag();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) {
            copy.add(t.copy());
        }
        return copy;
    }

    void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) {
            CompoundTag.writeValue(out, t);
        }
    }

    static ListTag read(DataInput in) throws IOException {
        ListTag l = new ListTag();
        byte elementType = in.readByte();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            // This stub rejects lists of primitive values such as strings or ints with an
            // IOException, whereas Minecraft's ListTag reads lists of every tag type.
            if (!(CompoundTag.readValue(in, elementType) instanceof Tag t)) {
                throw new IOException("Lists of primitive tags are not supported by this stand-in");
            }
            l.add(t);
        }
        return l;
    }

    @Override
    public String toString() { return list.toString().replace(", ", ","); }
}
