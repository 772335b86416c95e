/*
 * Names a 256-pixel square map tile by zoom and tile indices and converts between zoom, block and
 * pixel scales. Each zoom step up halves the blocks per tile: zoom 1 spans 256 blocks, zoom 5
 * spans 16 and zoom -3 spans 4096.
 */
package jp.velneria.fastfastmap.map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record TileCoord(int zoom, int x, int z) {
	public static final int TILE_PX = 256;
	public static final int MIN_ZOOM = -3;
	public static final int MAX_ZOOM = 5;

	public static int pixelsPerBlock(int zoom) {
		return zoom >= 1 ? 1 << (zoom - 1) : 1;
	}

	public static int blocksPerPixel(int zoom) {
		return zoom <= 0 ? 1 << (1 - zoom) : 1;
	}

	public static int blocksPerTile(int zoom) {
		return zoom >= 1 ? TILE_PX >> (zoom - 1) : TILE_PX << (1 - zoom);
	}

	/**
	 * floorDiv keeps negative blocks in negative tiles, so block -1 at zoom 1 falls in tile -1.
	 */
	public static TileCoord fromBlock(int zoom, int blockX, int blockZ) {
		int b = blocksPerTile(zoom);
		return new TileCoord(zoom, Math.floorDiv(blockX, b), Math.floorDiv(blockZ, b));
	}

	public int blockXStart() {
		return x * blocksPerTile(zoom);
	}

	public int blockZStart() {
		return z * blocksPerTile(zoom);
	}
}
