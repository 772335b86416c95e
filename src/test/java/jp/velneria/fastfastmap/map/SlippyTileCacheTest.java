/*
 * Tests SlippyTileCache against a colour map it shares with the test, with tiles drawn on the
 * cache's own single-thread executor. A helper puts colours for chunk (0, 0), tiles are polled
 * until getOrRequest returns a texture id, and each texture is drawn into a 256-pixel image to
 * read its pixels. Loading Game first starts the launcher, whose client supplies the texture
 * manager the tiles need.
 */
package jp.velneria.fastfastmap.map;

import static jp.velneria.fastfastmap.Game.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import jp.velneria.fastfastmap.Game;
import net.minecraft.class_1923;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** Slippy tiles: pixels a block, averaged blocks, the coarser fallback and re-rendering. */
class SlippyTileCacheTest {
    private final ConcurrentHashMap<Long, int[]> colors = new ConcurrentHashMap<>();
    private final SlippyTileCache tiles = new SlippyTileCache(colors, Executors.newSingleThreadExecutor());

    static {
        Game.GAME.getClass(); // the game's texture manager
    }

    /**
     * The arguments after the fill colour come in pairs of a block index, x + 16 * z, and its
     * colour; the chunk always goes in at (0, 0).
     */
    private void chunk(int argb, int... blockAndColor) {
        int[] chunk = new int[256];
        Arrays.fill(chunk, argb);
        for (int i = 0; i < blockAndColor.length; i += 2) chunk[blockAndColor[i]] = blockAndColor[i + 1];
        colors.put(class_1923.method_8331(0, 0), chunk);
    }

    private class_2960 ready(TileCoord coord) {
        class_2960[] id = new class_2960[1];
        // The id leaves the lambda through a one-element array; null means the tile is still being
        // drawn.
        await(() -> (id[0] = tiles.getOrRequest(coord)) != null);
        return id[0];
    }

    private static int[] pixels(class_2960 id) {
        class_332 image = new class_332(256, 256);
        image.method_25290(new RenderPipeline(), id, 0, 0, 0, 0, 256, 256, 256, 256);
        return image.pixels;
    }

    @Test
    void highZoomDrawsBlocksAsPixelSquaresAndZoomZeroAveragesThem() {
        // Block (3, 2) gets white and block (1, 0) gets 0xFF304050.
        chunk(0xFF102030, 3 + 2 * 16, 0xFFFFFFFF, 1, 0xFF304050);
        int[] zoom5 = pixels(ready(new TileCoord(5, 0, 0)));
        // Zoom 0 pixel 0 averages three 0xFF102030 blocks and one 0xFF304050 block channel by
        // channel: red is (3 * 0x10 + 0x30) / 4 = 0x18, green 0x28 and blue 0x38, giving
        // 0xFF182838.
        int[] zoom0 = pixels(ready(new TileCoord(0, 0, 0)));
        // Zoom 5: block (3, 2) fills 48..63 x 32..47. Zoom 0: pixel 0 is blocks 0..1 x 0..1, pixel
        // 8 is chunk 1, which has no colours.
        assertEquals(List.of(0xFFFFFFFF, 0xFFFFFFFF, 0xFF102030, 0xFF182838, 0xFF000000),
                List.of(zoom5[48 + 32 * 256], zoom5[63 + 47 * 256], zoom5[64 + 32 * 256], zoom0[0], zoom0[8]));
    }

    @Test
    void aTileStillRenderingFallsBackToItsPartOfACoarserTile() {
        // No chunk colours are set, yet the coarser tile is still drawn, so a fallback turns up.
        int[] uv = new int[3];
        // Zoom 2 tile (-1, -2) is blocks -128..-1 x -256..-129: the right half, top half of zoom 1
        // tile (-1, -1).
        await(() -> tiles.getFallback(new TileCoord(2, -1, -2), uv) != null);
        // 128 and 0 are the offset of the right, top half within the coarser tile's 256 pixels.
        assertArrayEquals(new int[] {128, 0, 128}, uv);
    }

    @Test
    void aChangedChunkIsRerenderedWhileTheOldTextureStillShows() {
        chunk(0xFF102030);
        TileCoord coord = new TileCoord(5, 0, 0);
        class_2960 old = ready(coord);
        chunk(0xFF405060);
        tiles.invalidateChunk(0, 0);
        // Straight after invalidation, the old texture is still returned while the new one is
        // being drawn.
        assertEquals(old, tiles.getOrRequest(coord));
        await(() -> !old.equals(tiles.getOrRequest(coord)));
        assertEquals(0xFF405060, pixels(tiles.getOrRequest(coord))[0]);
    }

    @Test
    void tileCoordinatesRoundNegativeBlocksDown() {
        // At zoom 1 a tile spans 256 blocks: floorDiv(-1, 256) = -1 and floorDiv(-257, 256) = -2.
        assertEquals(new TileCoord(1, -1, -2), TileCoord.fromBlock(1, -1, -257));
        assertEquals(-256, new TileCoord(1, -1, 0).blockXStart());
    }
}
