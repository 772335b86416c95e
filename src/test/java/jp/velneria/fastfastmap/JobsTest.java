/*
 * Drives each job of the mod end to end through the one launcher that Game starts: script lines
 * given to run and join change the world, frame draws the HUD and any open screen, and the tests
 * read pixels back. All tests share that launcher and the mod's registrations, so each test that
 * needs a world first calls join, which leaves any previous world and enters one with a fresh
 * name, keeping its blocks and cache file apart from the others. Scans, tile drawing and saves can
 * finish after a command returns, so pixels and files are polled with await rather than checked
 * once.
 */
package jp.velneria.fastfastmap;

import static jp.velneria.fastfastmap.Game.GAME;
import static jp.velneria.fastfastmap.Game.SNOW;
import static jp.velneria.fastfastmap.Game.STONE;
import static jp.velneria.fastfastmap.Game.WHITE;
import static jp.velneria.fastfastmap.Game.await;
import static jp.velneria.fastfastmap.Game.join;
import static jp.velneria.fastfastmap.Game.minimap;
import static jp.velneria.fastfastmap.Game.pixel;
import static jp.velneria.fastfastmap.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import jp.velneria.fastfastmap.client.FastfastmapModMenu;
import jp.velneria.fastfastmap.client.FullscreenMapScreen;
import jp.velneria.fastfastmap.map.HiResMinimapTexture;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** One test a job of the mod, through the stand-in launcher. */
class JobsTest {
    @Test
    void loadingTheModRegistersTheMKeyAndTheMinimap() {
        // Reads the first binding the mod registered while Launcher.start ran its entrypoints; the
        // translation key resolves to its English label and the category's identifier is compared
        // as a string.
        class_304 key = KeyBindingHelper.REGISTERED.get(0);
        assertEquals(List.of("Open Fullscreen Map", GLFW.GLFW_KEY_M, "fastfastmap:keybindings"),
                List.of(class_2561.method_43471(key.translationKey).toString(), key.code, key.category.id().toString()));
        HudElementRegistry.Attached hud = HudElementRegistry.ATTACHED.get(0);
        // The minimap is attached to the HUD after the vanilla boss bar, so it is drawn after it.
        assertEquals("fastfastmap:minimap after minecraft:boss_bar", hud.id() + " after " + hud.after());
    }

    @Test
    void minimapShowsScannedChunksInItsBorderedWindowWithTheArrow() {
        join("minimap");
        // Fills chunk (0, 0) with stone at height 60, then fires the chunk-load event for that one
        // chunk, which is what starts its scan.
        run("layer 0 0 15 15 60 stone", "load 0 0 0 0");
        // Block (8, 12) lies inside the scanned chunk; the scan lands later, so the pixel is
        // polled.
        await(() -> minimap(8, 12) == STONE);
        class_332 frame = GAME.frame();
        // (469, 189) is 81 pixels left of and above the centre (550, 270), on the window's border.
        assertEquals(0xFF555555, pixel(frame, 469, 189));
        // The centre pixel is the player's block, covered by the arrow.
        assertEquals(0xFFFF3333, pixel(frame, 550, 270));
        // Block (-8, -8) is in chunk (-1, -1), which was never loaded, so it stays black.
        assertEquals(0xFF000000, minimap(-8, -8));
    }

    @Test
    void blockUpdateThroughTheMixinRescansTheChunk() {
        join("update");
        // No load command here: the chunk is scanned only because the block update through the
        // client-world mixin asks for it. Snow at 70 stands 10 above the stone, which shades it to
        // white.
        run("layer 0 0 15 15 60 stone", "block 8 70 12 snow");
        await(() -> minimap(8, 12) == WHITE);
    }

    @Test
    void mOpensTheFullscreenMapWithTilesAndTheHint() {
        join("map");
        // Chunks -2 to 1 on each axis cover the stone layer; "key m" only presses the binding, and
        // the tick after it is when the mod takes the press and opens the screen.
        run("layer -32 -32 31 31 60 stone", "load -2 -2 1 1", "key m", "tick");
        FullscreenMapScreen screen = assertInstanceOf(FullscreenMapScreen.class, GAME.client.field_1755);
        assertFalse(screen.method_25421());
        await(() -> pixel(340, 200) == STONE);
        // The first text the screen draws is the key hint.
        assertTrue(GAME.frame().texts.get(0).startsWith("M or Esc: close"));
    }

    @Test
    void scrollZoomsAtTheCursorRightDragPansRRecentresAndMCloses() {
        join("navigate");
        run("layer -64 -64 63 63 60 stone", "layer 4 -27 27 -4 60 snow", "load -4 -4 3 3", "key m", "tick");
        // Block (19.75, -19.75) is under the cursor at (345, 155); the centre (320, 180) shows the player.
        await(() -> pixel(345, 155) == SNOW && pixel(320, 180) == WHITE);
        for (int i = 0; i < 3; i++) {
            // Each step divides the span shown by about 1.15: three steps take 256 blocks to about
            // 168, and 27 steps in from the 12,288 limit end near 282.
            run("scroll 345 155 1");
            for (int frame = 0; frame < 40; frame++) GAME.frame();
        }
        // About 168 blocks across, around the cursor's block: the centre moved onto the snow.
        await(() -> pixel(345, 155) == SNOW && pixel(320, 180) == SNOW);

        // A left-button drag (button 0) is not consumed, so only the right button pans.
        assertFalse(GAME.client.field_1755.method_25403(new class_11909(320, 180, 0), -100, 0));
        // Right-drags 100 pixels to the left: the snow that was at the centre now shows at (220,
        // 180), and the centre moves onto stone.
        run("drag 1 320 180 -100 0");
        await(() -> pixel(220, 180) == SNOW && pixel(320, 180) == STONE);

        // R puts the view back on the player and, as the next assertion shows, back to 256 blocks.
        run("key r");
        for (int frame = 0; frame < 40; frame++) GAME.frame();
        // Back on the player at 256 blocks: (360, 140) is block (31.6, -31.6), past the snow.
        await(() -> pixel(320, 180) == WHITE && pixel(360, 140) == STONE);
        // Zooming out stops at 12,288 blocks, so 27 steps back in show 282: (360, 180) is block 34.8.
        for (int i = 0; i < 40; i++) run("scroll 320 180 -1");
        // The 40 steps out reach the limit whatever the zoom was, so these 27 steps in start from
        // a known span.
        for (int i = 0; i < 27; i++) run("scroll 320 180 1");
        for (int frame = 0; frame < 40; frame++) GAME.frame();
        await(() -> pixel(360, 180) == STONE);
        // M closes the screen it opened, leaving none.
        run("key m");
        assertNull(GAME.client.field_1755);
    }

    @Test
    void leavingAndRejoiningShowsTheSavedColoursBeforeAnyChunkLoads() {
        String level = join("cache");
        run("layer 0 0 15 15 60 snow", "load 0 0 0 0");
        await(() -> minimap(8, 8) == SNOW);
        // Leaving the world is what writes the cache; the file shows up once the save finishes.
        run("leave");
        await(() -> new File(Game.RUN_DIRECTORY, "fastfastmap/sp_" + level + "_minecraft_overworld.bin.gz").exists());
        // No load command follows the rejoin, so snow at (330, 190) can only come from the file
        // read back for this key.
        run("world " + level, "tick", "key m", "tick");
        await(() -> pixel(330, 190) == SNOW);
        // Another dimension starts with its own map and gets its own file.
        run("key m", "portal minecraft:the_nether", "tick", "tick", "layer 16 0 31 15 60 stone", "load 1 0 1 0");
        // After the portal the dimension part of the key changes, so this chunk goes into a
        // separate map.
        await(() -> minimap(24, 8) == STONE);
        // Block (8, 8) was snow in the overworld; in the nether it was never scanned, so it is
        // black.
        assertEquals(0xFF000000, minimap(8, 8));
        run("leave");
        // The nether's file is named with minecraft_the_nether, the colon of the dimension id made
        // an underscore.
        await(() -> new File(Game.RUN_DIRECTORY, "fastfastmap/sp_" + level + "_minecraft_the_nether.bin.gz").exists());
    }

    @Test
    void modMenuListsTheModWithNoConfigureButton() {
        // A null factory is what the launcher reports as no configure button.
        assertNull(new FastfastmapModMenu().getModConfigScreenFactory());
    }

    @Test
    void hiResTextureWritesAChunkAtFourPixelsABlockClippedAtTheEdges() {
        int[] colors = new int[256];
        java.util.Arrays.fill(colors, 0xFFABCDEF);
        // The index is x + 16 * z, so block (1, 2) of the chunk gets its own colour.
        colors[1 + 2 * 16] = 0xFF123456;
        try (HiResMinimapTexture texture = new HiResMinimapTexture()) {
            texture.writeChunk(1, 0, colors, 0, 0);
            // Chunk (4, -5) would start at column 256 + 4 * 64 = 512, past the last column 511,
            // and at row 256 - 5 * 64 = -64, so all of it is clipped and (511, 0) keeps its black.
            texture.writeChunk(4, -5, colors, 0, 0);
            texture.upload();
            class_332 image = new class_332(512, 512);
            // Draws the whole 512 by 512 texture at one texel a pixel, so image coordinates match
            // texture coordinates.
            image.method_25290(new RenderPipeline(), texture.getId(), 0, 0, 0, 0, 512, 512, 512, 512);
            // Chunk 1 starts at pixel 256 + 64; block (1, 2) fills 324..327 x 264..267.
            assertEquals(List.of(0xFF123456, 0xFF123456, 0xFFABCDEF, 0xFFABCDEF, 0xFF000000),
                    List.of(pixel(image, 324, 264), pixel(image, 327, 267), pixel(image, 328, 264),
                            pixel(image, 320, 256), pixel(image, 511, 0)));
        }
    }
}
