/*
 * Main mod entry point whose initializer is empty, so it registers nothing.
 */
package jp.velneria.fastfastmap;

import net.fabricmc.api.ModInitializer;

public class Fastfastmap implements ModInitializer {
    @Override
    public void onInitialize() {
    }
}
