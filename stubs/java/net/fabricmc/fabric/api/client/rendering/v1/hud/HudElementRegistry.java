// Stand-in for Fabric API's HudElementRegistry: keeps the attached elements in order for the
// launcher, which draws them each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_2960;

public final class HudElementRegistry {
    public record Attached(class_2960 after, class_2960 id, HudElement element) {}

    public static final List<Attached> ATTACHED = new CopyOnWriteArrayList<>();

    public static void attachElementAfter(class_2960 vanilla, class_2960 id, HudElement element) {
        ATTACHED.add(new Attached(vanilla, id, element));
    }
}
