/*
 * Connects the client side of the mod to Fabric hooks. Chunk load and unload events, the
 * end-of-tick callback and a HUD element after the boss bar all forward to one FastMap instance,
 * and a registered key opens FullscreenMapScreen. The key is stored in a static field so that
 * FullscreenMapScreen can read it to close itself.
 */
package jp.velneria.fastfastmap.client;

import jp.velneria.fastfastmap.map.FastMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class FastfastmapClient implements ClientModInitializer {
    /**
     * Keybinding to open the fullscreen map view.
     */
    public static class_304 fullscreenMapKey;

    @Override
    public void onInitializeClient() {
        // Every lambda below captures this one instance, so the chunk, tick and HUD callbacks all
        // work on the same caches.
        FastMap map = FastMap.getInstance();

        // Register the fullscreen map keybinding in the mod's own category.
        fullscreenMapKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.fastfastmap.fullscreen_map",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_M,
                class_304.class_11900.method_74698(class_2960.method_60655("fastfastmap", "keybindings"))
        ));

        // ── Block color cache updates ──
        ClientChunkEvents.CHUNK_LOAD.register(map::onChunkLoad);
        // Only the value of chunk.method_12004() is passed on, not the chunk itself.
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) ->
                map.onChunkUnload(chunk.method_12004()));

        // ── Tick: caches refresh + keybinding ──
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // map.onTick runs before key presses are handled.
            map.onTick(client);

            // Drain every press queued since the last tick.
            while (fullscreenMapKey.method_1436()) {
                // A screen is opened only while client.field_1755 is null, but presses are still
                // consumed when the check fails, so they do not carry over into later ticks.
                if (client.field_1755 == null) {
                    client.method_1507(new FullscreenMapScreen());
                }
            }
        });

        // ── HUD: minimap overlay (after boss bar) ──
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.BOSS_BAR,
                class_2960.method_60655("fastfastmap", "minimap"),
                (context, tickCounter) -> map.onHudRender(context)
        );
    }
}
