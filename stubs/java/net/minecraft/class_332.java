// Stand-in for Minecraft's DrawContext (class_332): paints in software into a frame buffer of ARGB
// pixels, blending by alpha, and keeps the texts drawn (no glyphs are painted).
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final int width, height;
    public final int[] pixels;
    public final List<String> texts = new ArrayList<>();
    private int clipX1, clipY1, clipX2, clipY2;

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        method_44380();
    }

    private void blend(int x, int y, int argb) {
        if (x < clipX1 || y < clipY1 || x >= clipX2 || y >= clipY2) return;
        int a = argb >>> 24, dst = pixels[x + y * width], out = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = ((argb >> shift & 0xFF) * a + (dst >> shift & 0xFF) * (255 - a)) / 255;
            out |= c << shift;
        }
        pixels[x + y * width] = out;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        for (int y = Math.min(y1, y2); y < Math.max(y1, y2); y++)
            for (int x = Math.min(x1, x2); x < Math.max(x1, x2); x++) blend(x, y, argb);
    }

    /**
     * There is a single clip rectangle, replaced on each call. Minecraft's DrawContext keeps a
     * scissor stack that intersects nested regions, and disabling the scissor pops back to the
     * previous region rather than to the full frame.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        clipX1 = Math.max(0, x1);
        clipY1 = Math.max(0, y1);
        clipX2 = Math.min(width, x2);
        clipY2 = Math.min(height, y2);
    }

    public void method_44380() { method_44379(0, 0, width, height); }

    public void method_25290(RenderPipeline pipeline, class_2960 id, int x, int y, float u, float v,
                             int w, int h, int texW, int texH) {
        method_25302(pipeline, id, x, y, u, v, w, h, w, h, texW, texH);
    }

    /** Draws the region (u, v, regionW x regionH) of the uploaded texture, scaled to w x h. */
    public void method_25302(RenderPipeline pipeline, class_2960 id, int x, int y, float u, float v,
                             int w, int h, int regionW, int regionH, int texW, int texH) {
        class_1044 tex = class_310.method_1551().method_1531().textures.get(id);
        if (tex == null || tex.uploaded == null) return;
        for (int dy = Math.max(0, clipY1 - y); dy < Math.min(h, clipY2 - y); dy++) {
            int ty = (int) ((v + (dy + 0.5f) * regionH / h) * tex.height / texH);
            for (int dx = Math.max(0, clipX1 - x); dx < Math.min(w, clipX2 - x); dx++) {
                int tx = (int) ((u + (dx + 0.5f) * regionW / w) * tex.width / texW);
                if (tx >= 0 && ty >= 0 && tx < tex.width && ty < tex.height)
                    blend(x + dx, y + dy, tex.uploaded[tx + ty * tex.width]);
            }
        }
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int argb) {
        texts.add(text.toString());
    }
}
