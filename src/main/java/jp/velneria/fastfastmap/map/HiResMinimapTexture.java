package jp.velneria.fastfastmap.map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * 512×512 texture for the high-resolution minimap overlay.
 *
 * <p>Covers a 128×128 block area (4 px per block) around the anchor chunk,
 * which sits at the texture center (pixel 256, 256).
 */
@Environment(EnvType.CLIENT)
public class HiResMinimapTexture implements AutoCloseable {

    /** Width and height of the texture in pixels. */
    public static final int SIZE = 512;
    /** Pixels per block (512 px / 128 blocks = 4). */
    public static final int PIXELS_PER_BLOCK = 4;
    /** Blocks covered in each axis (SIZE / PIXELS_PER_BLOCK = 128). */
    public static final int BLOCKS_COVERED = SIZE / PIXELS_PER_BLOCK;
    /** Chunk radius from player's chunk to include. */
    public static final int CHUNK_RANGE = BLOCKS_COVERED / 16 / 2; // 4
    /** Pixels per chunk on the high-res map (16 blocks × 4 px/block). */
    public static final int CHUNK_SIZE_PX = 16 * PIXELS_PER_BLOCK; // 64

    private final class_1011 image;
    private final class_1043 backendTexture;
    private final class_2960 id;

    public HiResMinimapTexture() {
        image = new class_1011(SIZE, SIZE, false);
        // Starts as opaque black, the same fill that clear uses.
        image.method_4326(0, 0, SIZE, SIZE, 0xFF000000);
        backendTexture = new class_1043(
                () -> "fastfastmap_hiresmap", image);
        id = class_2960.method_60655("fastfastmap", "hiresmap");
        class_310.method_1551().method_1531().method_4616(id, backendTexture);
    }

    /**
     * Writes a chunk's 16×16 block color data (from the low-res color cache)
     * into the corresponding location in this texture.
     * Each block fills a PIXELS_PER_BLOCK × PIXELS_PER_BLOCK area.
     *
     * @param cx       chunk X
     * @param cz       chunk Z
     * @param argbColors 256-element ARGB array (index = x + z*16)
     * @param anchorCX anchor chunk X
     * @param anchorCZ anchor chunk Z
     */
    public void writeChunk(int cx, int cz, int[] argbColors, int anchorCX, int anchorCZ) {
        // The anchor chunk's low corner sits at pixel 256, 64 px per chunk. Offset -4 → 0, +3 →
        // 448, +4 → 512, which is fully clipped. That leaves 8 chunks visible per axis.
        int px = SIZE / 2 + (cx - anchorCX) * CHUNK_SIZE_PX;
        int pz = SIZE / 2 + (cz - anchorCZ) * CHUNK_SIZE_PX;

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int color = argbColors[x + z * 16];
                int bx = px + x * PIXELS_PER_BLOCK;
                int bz = pz + z * PIXELS_PER_BLOCK;
                for (int py = 0; py < PIXELS_PER_BLOCK; py++) {
                    for (int ppx = 0; ppx < PIXELS_PER_BLOCK; ppx++) {
                        int tx = bx + ppx;
                        int tz = bz + py;
                        // Chunks outside the texture are clipped pixel by pixel, not rejected as a
                        // whole.
                        if (tx >= 0 && tx < SIZE && tz >= 0 && tz < SIZE) {
                            image.method_61941(tx, tz, color);
                        }
                    }
                }
            }
        }
    }

    public void clear() {
        image.method_4326(0, 0, SIZE, SIZE, 0xFF000000);
    }

    /** Uploads pixel buffer to the GPU texture. */
    public void upload() {
        backendTexture.method_4524();
    }

    public class_2960 getId() { return id; }

    @Override
    public void close() {
        // The registered id is released first, then the texture itself.
        class_310.method_1551().method_1531().method_4615(id);
        backendTexture.close();
    }
}
