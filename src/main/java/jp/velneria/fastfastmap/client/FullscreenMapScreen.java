/*
 * Draws a pannable, zoomable full-screen map from tiles supplied by FastMap's SlippyTileCache,
 * starting centred on the player's position. Mouse drags and scroll steps change only the view
 * centre and targetViewSize. Each render eases viewSize toward that target, picks a tile zoom
 * level from it and draws every tile overlapping the view inside a clipped square. It then
 * overlays the player dot and a hint. A tile that is not ready is drawn from a sub-region of a
 * fallback texture, or left blank when neither exists.
 */
package jp.velneria.fastfastmap.client;

import jp.velneria.fastfastmap.map.FastMap;
import jp.velneria.fastfastmap.map.SlippyTileCache;
import jp.velneria.fastfastmap.map.TileCoord;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class FullscreenMapScreen extends class_437 {

    private static final int BG_COLOR = 0xFF101010;
    private static final int BORDER_COLOR = 0xFF888888;
    private static final int PLAYER_COLOR = 0xFFFF3333;

    private static final float DEFAULT_VIEW_SIZE = 256;
    private static final float MIN_VIEW_SIZE = 16; // Minimum zoom (most zoomed in)
    private static final float MAX_VIEW_SIZE = 12_288; // Fully zoomed out: three zoom -3 tiles across
    private static final float ZOOM_FACTOR = 1.15f; // View size multiplier per scroll step
    private static final float ZOOM_LERP = 0.18f; // Per-frame easing of viewSize toward targetViewSize

    // View state — view center in world blocks, not tile coords.
    private float viewCenterBlockX;
    private float viewCenterBlockZ;
    /**
     * Input changes only targetViewSize; viewSize is what gets drawn and trails behind it, so zoom
     * animates over several frames.
     */
    private float targetViewSize = DEFAULT_VIEW_SIZE;
    private float viewSize = DEFAULT_VIEW_SIZE;

    /**
     * Square map area in screen pixels, set in method_25426; every conversion between pixels and
     * blocks in this class uses mapSize.
     */
    private int mapX, mapY, mapSize;

    public FullscreenMapScreen() {
        super(class_2561.method_43471("screen.fastfastmap.fullscreen_map"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Map occupies 90% of the smaller screen dimension
        mapSize = (int) (Math.min(field_22789, field_22790) * 0.9f);
        // Example: with field_22789 854 and field_22790 480, mapSize is 432 (480 × 0.9), mapX 211
        // and mapY 24. Each time method_25426 runs, the view is also recentred on the player.
        mapX = (field_22789 - mapSize) / 2;
        mapY = (field_22790 - mapSize) / 2;

        // Center view on player
        centerOnPlayer();
    }

    /**
     * Easing runs once per render call, not per elapsed time: going from 256 toward 512, the first
     * frame gives 302.08, and the gap shrinks by 18% each frame until it is under 0.2, when it
     * snaps.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Smoothly interpolate viewSize toward target
        viewSize += (targetViewSize - viewSize) * ZOOM_LERP;
        // Snap if very close to avoid endless tiny changes
        if (Math.abs(viewSize - targetViewSize) < 0.2f) {
            viewSize = targetViewSize;
        }

        // Dark background
        ctx.method_25294(0, 0, field_22789, field_22790, BG_COLOR);

        SlippyTileCache tiles = FastMap.getInstance().getTileCache();
        // Without a tile cache, only the background and the superclass rendering are drawn.
        if (tiles == null) {
            super.method_25394(ctx, mouseX, mouseY, delta);
            return;
        }

        // The zoom comes from the eased viewSize, so the tile level can switch partway through an
        // animation.
        int zoom = zoomForViewSize(viewSize);
        int blocksPerTile = TileCoord.blocksPerTile(zoom);

        // Screen pixels per world block
        float screenPxPerBlock = mapSize / viewSize;

        // Screen-space center in pixels
        float screenCenterX = mapX + mapSize / 2f;
        float screenCenterZ = mapY + mapSize / 2f;

        // Border
        ctx.method_25294(mapX - 1, mapY - 1, mapX + mapSize + 1, mapY + mapSize + 1, BORDER_COLOR);

        // Clip to map area
        ctx.method_44379(mapX, mapY, mapX + mapSize, mapY + mapSize);

        // View bounds in world blocks
        float blockLeft = viewCenterBlockX - viewSize / 2f;
        float blockTop = viewCenterBlockZ - viewSize / 2f;
        float blockRight = blockLeft + viewSize;
        float blockBot = blockTop + viewSize;

        // floorDiv on the floored bounds rounds negative coordinates down: if blocksPerTile were
        // 64, block -10.5 would give tile -1, not 0. The max bounds are inclusive, so an edge tile
        // may be drawn and then cut off by the clip.
        int tileXMin = Math.floorDiv((int) Math.floor(blockLeft), blocksPerTile);
        int tileXMax = Math.floorDiv((int) Math.floor(blockRight), blocksPerTile);
        int tileZMin = Math.floorDiv((int) Math.floor(blockTop), blocksPerTile);
        int tileZMax = Math.floorDiv((int) Math.floor(blockBot), blocksPerTile);

        for (int tz = tileZMin; tz <= tileZMax; tz++) {
            for (int tx = tileXMin; tx <= tileXMax; tx++) {
                TileCoord tc = new TileCoord(zoom, tx, tz);

                // Screen position of this slippy tile.
                int tsX = (int) (screenCenterX + (tx * blocksPerTile - viewCenterBlockX) * screenPxPerBlock);
                int tsZ = (int) (screenCenterZ + (tz * blocksPerTile - viewCenterBlockZ) * screenPxPerBlock);
                // Sizes truncate to whole pixels, and the extra pixel makes each tile overlap its
                // neighbour so no seam opens. Example: 64 blocks at 1.6875 px per block gives 108
                // + 1 = 109 pixels.
                int tsW = (int) (blocksPerTile * screenPxPerBlock) + 1;
                int tsH = (int) (blocksPerTile * screenPxPerBlock) + 1;

                // When getOrRequest returns null, getFallback fills uvOut with a u start, a v
                // start and a square region size, and that region is stretched over this tile's
                // rectangle.
                class_2960 texId = tiles.getOrRequest(tc);
                if (texId != null) {
                    drawTile(ctx, texId, tsX, tsZ, tsW, tsH, 0, 0, TileCoord.TILE_PX);
                } else {
                    int[] uvOut = new int[3];
                    class_2960 fbId = tiles.getFallback(tc, uvOut);
                    if (fbId != null) {
                        drawTile(ctx, fbId, tsX, tsZ, tsW, tsH, uvOut[0], uvOut[1], uvOut[2]);
                    }
                }
            }
        }

        // The clip ends before the player dot is drawn, so drawPlayerDot checks the map bounds
        // itself.
        ctx.method_44380();

        // Player dot
        drawPlayerDot(ctx, screenCenterX, screenCenterZ, screenPxPerBlock);

        // Controls hint below the map
        ctx.method_27534(field_22793,
                class_2561.method_43471("screen.fastfastmap.close_hint"),
                field_22789 / 2, mapY + mapSize + 6, 0xAAFFFFFF);

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void drawTile(class_332 ctx, class_2960 texId,
                          int screenX, int screenZ, int screenW, int screenH,
                          int uStart, int vStart, int regionSize) {
        // Samples a regionSize square at (uStart, vStart) from a TILE_PX by TILE_PX texture and
        // scales it to screenW by screenH; full tiles pass 0, 0, TILE_PX.
        ctx.method_25302(class_10799.field_56883, texId,
                screenX, screenZ, uStart, vStart,
                screenW, screenH,
                regionSize, regionSize,
                TileCoord.TILE_PX, TileCoord.TILE_PX);
    }

    private void drawPlayerDot(class_332 ctx, float screenCenterX, float screenCenterZ, float screenPxPerBlock) {
        // Read player exact position
        FastMap map = FastMap.getInstance();
        // The long holds two float bit patterns: the low 32 bits are X and the high 32 bits are Z.
        long exactPacked = map.getPlayerExactPos();
        float px = Float.intBitsToFloat((int) exactPacked);
        float pz = Float.intBitsToFloat((int) (exactPacked >>> 32));

        int dotX = (int) (screenCenterX + (px - viewCenterBlockX) * screenPxPerBlock);
        int dotZ = (int) (screenCenterZ + (pz - viewCenterBlockZ) * screenPxPerBlock);

        // The dot is skipped when its centre lies outside the map square; it is drawn as a 6 by 6
        // red square with a 2 by 2 white centre.
        if (dotX >= mapX && dotX < mapX + mapSize &&
                dotZ >= mapY && dotZ < mapY + mapSize) {
            ctx.method_25294(dotX - 3, dotZ - 3, dotX + 3, dotZ + 3, PLAYER_COLOR);
            ctx.method_25294(dotX - 1, dotZ - 1, dotX + 1, dotZ + 1, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // Button 1 pans, using the drawn viewSize; subtracting the delta makes the map follow the
        // cursor. Example: viewSize 256 on a 432-pixel map is about 0.593 blocks per pixel, so a
        // 100-pixel drag to the right moves the centre about 59 blocks left. Other buttons go to
        // the superclass.
        if (click.method_74245() == 1) {
            // Pan with the right mouse button (world distance scales with zoom)
            float blocksPerPx = viewSize / mapSize;
            viewCenterBlockX -= (float) deltaX * blocksPerPx;
            viewCenterBlockZ -= (float) deltaY * blocksPerPx;
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // A zero vertical amount returns false without handling the scroll.
        if (verticalAmount == 0) return false;

        // Find block under mouse before zoom
        float screenCenterX = mapX + mapSize / 2f;
        float screenCenterZ = mapY + mapSize / 2f;
        // The block under the cursor is found with the drawn viewSize, while the new centre below
        // is solved with targetViewSize.
        float blockUnderMouseX = viewCenterBlockX + ((float) mouseX - screenCenterX) * viewSize / mapSize;
        float blockUnderMouseZ = viewCenterBlockZ + ((float) mouseY - screenCenterZ) * viewSize / mapSize;

        // Adjust targetViewSize (not viewSize directly)
        float prevTarget = targetViewSize;
        if (verticalAmount > 0) {
            targetViewSize = Math.max(MIN_VIEW_SIZE, targetViewSize / ZOOM_FACTOR);
        } else {
            targetViewSize = Math.min(MAX_VIEW_SIZE, targetViewSize * ZOOM_FACTOR);
        }

        // Keep block under mouse at same screen position
        if (targetViewSize != prevTarget) {
            // Places the centre so that the same block sits at the same relative offset once
            // viewSize reaches the target. Example: centre 0, mapSize 400, cursor 100 px right and
            // viewSize 256 give block 64; zooming in sets the target to 222.6 and relX to 0.25, so
            // the centre becomes 64 − 55.65 = 8.35. At a clamp limit the target is unchanged and
            // the centre stays put.
            float relX = ((float) mouseX - screenCenterX) / mapSize;
            float relZ = ((float) mouseY - screenCenterZ) / mapSize;
            viewCenterBlockX = blockUnderMouseX - relX * targetViewSize;
            viewCenterBlockZ = blockUnderMouseZ - relZ * targetViewSize;
        }

        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Pressing the key that opened the map closes it again.
        if (FastfastmapClient.fullscreenMapKey != null
                && FastfastmapClient.fullscreenMapKey.method_1417(input)) {
            // The fullscreen key is checked before R. R recentres at once but returns the zoom to
            // 256 through targetViewSize, so the zoom eases back.
            this.method_25419();
            return true;
        }

        // R key: re-center on player
        if (input.comp_4795() == GLFW.GLFW_KEY_R) {
            centerOnPlayer();
            targetViewSize = DEFAULT_VIEW_SIZE;
            return true;
        }
        return super.method_25404(input);
    }

    private void centerOnPlayer() {
        // Reads the same packed position as drawPlayerDot, so after recentring the dot sits at the
        // exact centre of the map.
        FastMap map = FastMap.getInstance();
        long exactPacked = map.getPlayerExactPos();
        viewCenterBlockX = Float.intBitsToFloat((int) exactPacked);
        viewCenterBlockZ = Float.intBitsToFloat((int) (exactPacked >>> 32));
    }

    /**
     * Maps the current view size (in blocks) to a zoom level for tile selection.
     * Smaller view → higher zoom (more detail).
     */
    private static int zoomForViewSize(float viewSize) {
        // Each threshold halves the one before it, from 6144 down to 48. The comparisons are
        // strict, so 6144 maps to -2, 256 maps to 2 and 48 maps to MAX_ZOOM.
        if (viewSize > 6144) return TileCoord.MIN_ZOOM;
        if (viewSize > 3072) return -2;
        if (viewSize > 1536) return -1;
        if (viewSize > 768)  return 0;
        if (viewSize > 384)  return 1;
        if (viewSize > 192)  return 2;
        if (viewSize > 96)   return 3;
        if (viewSize > 48)   return 4;
        return TileCoord.MAX_ZOOM;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
