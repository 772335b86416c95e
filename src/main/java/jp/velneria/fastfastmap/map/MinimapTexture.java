package jp.velneria.fastfastmap.map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * 512×512 texture representing the minimap area around the anchor chunk.
 *
 * <p>16 px per chunk (1 px per block).
 *
 * <h3>Coordinate system</h3>
 * Pixel (256, 256) = anchor chunk. Within that chunk, each block
 * occupies a 1×1 pixel cell (16×16 px total). The player's exact position is
 * tracked by the caller; {@link MinimapRenderer} offsets the GPU UV within the
 * texture to create smooth sub-block panning.
 */
@Environment(EnvType.CLIENT)
public class MinimapTexture implements AutoCloseable {

    /** Width and height of the texture in pixels. */
    public static final int SIZE = 512;

    private final class_1011 image;
    private final class_1043 backendTexture;
    private final class_2960 id;

    public MinimapTexture() {
        image = new class_1011(SIZE, SIZE, false);
        // Fill with black (void)
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++)
                image.method_61941(x, y, 0xFF000000);

        backendTexture = new class_1043(
                () -> "fastfastmap_minimap", image);
        id = class_2960.method_60655("fastfastmap", "minimap");
        class_310.method_1551().method_1531().method_4616(id, backendTexture);
    }

    /**
     * Writes the 16×16 block colors of a chunk into the
     * corresponding 16×16 region of the texture.
     *
     * @param cx       the chunk's X position
     * @param cz       the chunk's Z position
     * @param argbColors 256-element ARGB array (index = x + z*16)
     * @param anchorCX the anchor chunk X
     * @param anchorCZ the anchor chunk Z
     */
    public void writeChunk(int cx, int cz, int[] argbColors, int anchorCX, int anchorCZ) {
        // The anchor chunk's low corner sits at pixel 256, 16 px per chunk. Offset -16 → 0, +15 →
        // 496, +16 → 512, which is fully clipped.
        int px = SIZE / 2 + (cx - anchorCX) * 16;
        int pz = SIZE / 2 + (cz - anchorCZ) * 16;

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int tx = px + x;
                int tz = pz + z;
                // Pixels outside the texture are skipped, so partly visible chunks still draw
                // their inside part.
                if (tx >= 0 && tx < SIZE && tz >= 0 && tz < SIZE)
                    image.method_61941(tx, tz, argbColors[x + z * 16]);
            }
        }
    }

    /** Clears the whole texture to black. */
    public void clear() {
        // Same opaque black as the constructor fill. FastMap rewrites the visible chunks right
        // after calling this.
        image.method_4326(0, 0, SIZE, SIZE, 0xFF000000);
    }

    /** Uploads the pixel data to the GPU texture. */
    public void upload() {
        // FastMap calls this once per frame, after all chunk writes for that frame.
        backendTexture.method_4524();
    }

    /** The identifier the texture is registered under. */
    public class_2960 getId() { return id; }

    @Override
    public void close() {
        // The registered id is released first, then the texture itself.
        class_310.method_1551().method_1531().method_4615(id);
        backendTexture.close();
    }
}
