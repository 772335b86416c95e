// Stand-in for Minecraft's ClientWorld (class_638): one dimension, the overworld unless named;
// chunks made on first use; method_41928 is the mixin's target.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_638 implements class_1920 {
    private final Map<Long, class_2818> chunks = new ConcurrentHashMap<>();
    private final class_5321<class_638> dimension;

    public class_638() { this(class_2960.method_60655("minecraft", "overworld")); }

    public class_638(class_2960 dimension) { this.dimension = new class_5321<>(dimension); }

    /** getRegistryKey: the dimension. */
    public class_5321<class_638> method_27983() { return dimension; }

    public class_2818 chunk(int cx, int cz) {
        return chunks.computeIfAbsent(class_1923.method_8331(cx, cz), k -> new class_2818(new class_1923(k)));
    }

    public class_2818 method_8500(class_2338 pos) {
        return chunk(Math.floorDiv(pos.method_10263(), 16), Math.floorDiv(pos.method_10260(), 16));
    }

    /** handleBlockUpdate: a block update from the server sets the block. */
    public void method_41928(class_2338 pos, class_2680 state, int flags) {
        method_8500(pos).set(pos.method_10263(), pos.method_10264(), pos.method_10260(), state);
    }
}
