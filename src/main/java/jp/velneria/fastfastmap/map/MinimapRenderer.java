package jp.velneria.fastfastmap.map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Renders the minimap at the bottom-right corner of the screen.
 *
 * <h3>Coordinate systems</h3>
 * <ul>
 *   <li>Texture space: 512×512, origin at top-left, (256, 256) = anchor chunk.
 *       Each pixel = 1 block. Player exact position = anchor + uvDelta.
 *   <li>Display: a {@link #DISPLAY_SIZE}×{@link #DISPLAY_SIZE} window of the texture is shown,
 *       starting at UV {@link #UV_BASE} + uvDelta, clamped to the texture.
 *   <li>Minecraft yaw: 0=south, 90=west, 180=north, 270=east.
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class MinimapRenderer {

    public static final int DISPLAY_SIZE = 160;
    private static final int MARGIN  = 10;
    private static final int BORDER  = 1;
    private static final int BORDER_COLOR = 0xFF555555;
    private static final int ARROW_WHITE  = 0xFFFFFFFF;
    private static final int ARROW_RED    = 0xFFFF3333;
    /**
     * 176 centers the 160 px window. Its center, uStart + 80, is 256 + uvDelta, the player's
     * pixel, so the arrow drawn at the window center marks the player.
     */
    static final float UV_BASE = (MinimapTexture.SIZE - DISPLAY_SIZE) / 2f; // 176

    private final MinimapTexture texture;

    public MinimapRenderer(MinimapTexture texture) {
        this.texture = texture;
    }

    /** Renders the minimap at the bottom-right corner. */
    public void render(class_332 ctx, float uvDeltaX, float uvDeltaZ) {
        class_310 client = class_310.method_1551();
        int windowW = client.method_22683().method_4486();
        int windowH = client.method_22683().method_4502();

        int screenX = windowW - DISPLAY_SIZE - MARGIN;
        int screenY = windowH - DISPLAY_SIZE - MARGIN;

        float maxOffset = MinimapTexture.SIZE - DISPLAY_SIZE; // 352
        // With the 8-chunk re-anchor threshold, uvDelta stays within -128..143, so the clamp only
        // engages if these constants change.
        float uStart = Math.max(0, Math.min(maxOffset, UV_BASE + uvDeltaX));
        float vStart = Math.max(0, Math.min(maxOffset, UV_BASE + uvDeltaZ));

        // Border
        ctx.method_25294(screenX - BORDER, screenY - BORDER,
                 screenX + DISPLAY_SIZE + BORDER, screenY + DISPLAY_SIZE + BORDER,
                 BORDER_COLOR);

        // Draws a 160×160 source rectangle starting at (uStart, vStart) of the 512×512 texture,
        // one texel per screen pixel.
        ctx.method_25290(
            class_10799.field_56883,
            texture.getId(),
            screenX, screenY,
            uStart, vStart,
            DISPLAY_SIZE, DISPLAY_SIZE,
            MinimapTexture.SIZE, MinimapTexture.SIZE);

        // Arrow at the exact center of the minimap
        int cx = screenX + DISPLAY_SIZE / 2;
        int cy = screenY + DISPLAY_SIZE / 2;

        float yaw = FastMap.getInstance().getPlayerYaw();
        drawPlayerArrow(ctx, cx, cy, yaw);
    }

    private static void drawPlayerArrow(class_332 ctx, int cx, int cy, float yaw) {
        // Screen Y grows southward. Yaw 0 → direction (0, 1), pointing down. Yaw 90 → (-1, 0),
        // pointing left (west).
        double rad = Math.toRadians(yaw);
        float dirX = -(float) Math.sin(rad);
        float dirZ =  (float) Math.cos(rad);
        float perpX = -dirZ;
        float perpZ =  dirX;

        // The tip is 9 px ahead. The base corners are 2 px ahead and 4 px to either side.
        int tx = cx + Math.round(dirX * 9f);
        int tz = cy + Math.round(dirZ * 9f);
        int b1x = cx + Math.round(dirX * 2f + perpX * 4f);
        int b1z = cy + Math.round(dirZ * 2f + perpZ * 4f);
        int b2x = cx + Math.round(dirX * 2f - perpX * 4f);
        int b2z = cy + Math.round(dirZ * 2f - perpZ * 4f);

        // Eleven lines from evenly spaced base points to the tip fill the arrow red.
        int steps = 10;
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            int sx = Math.round(b1x + (b2x - b1x) * t);
            int sz = Math.round(b1z + (b2z - b1z) * t);
            drawLine(ctx, sx, sz, tx, tz, ARROW_RED);
        }

        // The white outline goes over the fill, whose first and last lines are its sides.
        drawLine(ctx, tx, tz, b1x, b1z, ARROW_WHITE);
        drawLine(ctx, tx, tz, b2x, b2z, ARROW_WHITE);
        drawLine(ctx, b1x, b1z, b2x, b2z, ARROW_WHITE);

        // A 5×5 white square with a 3×3 red center marks the exact position.
        ctx.method_25294(cx - 2, cy - 2, cx + 3, cy + 3, ARROW_WHITE);
        ctx.method_25294(cx - 1, cy - 1, cx + 2, cy + 2, ARROW_RED);
    }

    /**
     * Bresenham line. Both endpoints are drawn, one 1×1 fill per step.
     */
    private static void drawLine(class_332 ctx, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1), sx = x1 < x2 ? 1 : -1;
        int dy = -Math.abs(y2 - y1), sy = y1 < y2 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            ctx.method_25294(x1, y1, x1 + 1, y1 + 1, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x1 += sx; }
            if (e2 <= dx) { err += dx; y1 += sy; }
        }
    }
}
