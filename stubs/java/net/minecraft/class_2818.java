// Stand-in for Minecraft's WorldChunk (class_2818): 16x16 columns from Y -64 to 319, air where unset.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2818 implements class_1922 {
    public static final int BOTTOM = -64, TOP = 319;

    private final class_1923 pos;
    private final Map<Integer, class_2680> blocks = new ConcurrentHashMap<>();

    public class_2818(class_1923 pos) { this.pos = pos; }

    private static int index(int x, int y, int z) { return (y - BOTTOM) << 8 | (z & 15) << 4 | x & 15; }

    /** Sets a block as world data; x and z are taken within the chunk. */
    public void set(int x, int y, int z, class_2680 state) {
        if (state.method_26215()) blocks.remove(index(x, y, z));
        else blocks.put(index(x, y, z), state);
    }

    public class_1923 method_12004() { return pos; }

    public class_2680 method_8320(class_2338 p) {
        return blocks.getOrDefault(index(p.method_10263(), p.method_10264(), p.method_10260()), class_2680.AIR);
    }

    /** The Y of the highest non-air block of the column (local x, z), or the bottom - 1. */
    public int method_12005(class_2902.class_2903 type, int x, int z) {
        int y = TOP;
        while (y >= BOTTOM && !blocks.containsKey(index(x, y, z))) y--;
        return y;
    }
}
