// Stand-in for Fabric API's ClientChunkEvents.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(ls -> (w, c) -> ls.forEach(l -> l.onChunkLoad(w, c)));
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(ls -> (w, c) -> ls.forEach(l -> l.onChunkUnload(w, c)));

    public interface Load { void onChunkLoad(class_638 world, class_2818 chunk); }

    public interface Unload { void onChunkUnload(class_638 world, class_2818 chunk); }
}
