// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** NbtIo: gzipped NBT with an unnamed root compound; compound (10), string (8) and int (3) tags. */
public final class class_2507 {
    private static final int END = 0, INT = 3, STRING = 8, COMPOUND = 10;

    private class_2507() {
    }

    /**
     * The size tracker is ignored, so nothing limits the read, unlike the game, whose tracker caps
     * the bytes and nesting depth it accepts.
     */
    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(path)))) {
            if (in.readByte() != COMPOUND) {
                throw new IOException("Root tag must be a compound: " + path);
            }
            in.readUTF();
            return readCompound(in);
        }
    }

    public static void method_30614(class_2487 nbt, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(path)))) {
            out.writeByte(COMPOUND);
            out.writeUTF("");
            writeCompound(nbt, out);
        }
    }

    private static class_2487 readCompound(DataInputStream in) throws IOException {
        class_2487 compound = new class_2487();
        for (int type = in.readByte(); type != END; type = in.readByte()) {
            String key = in.readUTF();
            switch (type) {
                case INT -> compound.putInt(key, in.readInt());
                case STRING -> compound.method_10582(key, in.readUTF());
                case COMPOUND -> compound.method_10566(key, readCompound(in));
                default -> throw new IOException("The stand-in reads no NBT tag of type " + type);
            }
        }
        return compound;
    }

    private static void writeCompound(class_2487 compound, DataOutputStream out) throws IOException {
        for (String key : compound.keys()) {
            Object value = compound.get(key);
            out.writeByte(value instanceof Integer ? INT : value instanceof String ? STRING : COMPOUND);
            out.writeUTF(key);
            if (value instanceof Integer i) {
                out.writeInt(i);
            } else if (value instanceof String s) {
                out.writeUTF(s);
            } else {
                writeCompound((class_2487) value, out);
            }
        }
        out.writeByte(END);
    }
}
