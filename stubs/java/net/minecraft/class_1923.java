// Stand-in for Minecraft's ChunkPos (class_1923): x in the low 32 bits of the packed long, z in the high.
package net.minecraft;

public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        field_9181 = x;
        field_9180 = z;
    }

    public class_1923(long packed) { this(method_8325(packed), method_8332(packed)); }

    public long method_8324() { return method_8331(field_9181, field_9180); }

    public static long method_8331(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }

    public static int method_8325(long packed) { return (int) packed; }

    public static int method_8332(long packed) { return (int) (packed >>> 32); }
}
