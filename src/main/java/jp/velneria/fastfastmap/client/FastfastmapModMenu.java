package jp.velneria.fastfastmap.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-only Mod Menu entry; the mod has no settings, so the factory below is always null.
 */
@Environment(EnvType.CLIENT)
public class FastfastmapModMenu implements ModMenuApi {

    /**
     * No config screen; returning null makes Mod Menu list the mod
     * without a configure button.
     */
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return null;
    }
}
