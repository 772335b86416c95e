// Stand-in for Minecraft's BlockColors (class_324): the tint registered for a block, or -1.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_324 {
    private final Map<class_2680, Integer> tints = new ConcurrentHashMap<>();

    public void register(class_2680 state, int tint) { tints.put(state, tint); }

    public int method_1697(class_2680 state, class_1920 world, class_2338 pos, int tintIndex) {
        return tints.getOrDefault(state, -1);
    }
}
