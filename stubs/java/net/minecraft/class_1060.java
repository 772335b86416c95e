// Stand-in for Minecraft's TextureManager (class_1060).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    /**
     * A replaced texture stays open here; Minecraft's TextureManager closes it.
     */
    public void method_4616(class_2960 id, class_1044 texture) { textures.put(id, texture); }

    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
