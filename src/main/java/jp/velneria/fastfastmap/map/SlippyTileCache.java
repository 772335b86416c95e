/*
 * Caches map tiles in two tiers: worker threads on the given executor turn per-chunk colour arrays
 * into 256 × 256 pixel arrays, and the thread calling getOrRequest turns those into textures and
 * hands back their ids. A finished render is queued in pendingGpuUpdate and uploaded on the next
 * getOrRequest call, so uploads never run on the workers. rendering keeps a coordinate from being
 * submitted twice, and staleRenders drops results overtaken by invalidateChunk or clear. Both
 * tiers are size-capped.
 */
package jp.velneria.fastfastmap.map;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1923;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class SlippyTileCache {
	private static final int MAX_GPU_TILES = 128;
	private static final int MAX_TILE_PIXELS = 512;

	/**
	 * Rendered tiles as 256 × 256 ints in row-major order, written by workers and uploaded by
	 * getOrRequest.
	 */
	private final ConcurrentHashMap<TileCoord, int[]> tilePixels = new ConcurrentHashMap<>();
	/**
	 * Access-ordered (third constructor argument), so each get makes a tile most recent; once a
	 * put pushes the size past 128, the least recently used texture is closed and dropped.
	 */
	private final LinkedHashMap<TileCoord, GpuTile> gpuTiles = new LinkedHashMap<>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<TileCoord, GpuTile> eldest) {
			if (size() > MAX_GPU_TILES) {
				eldest.getValue().close();
				return true;
			}
			return false;
		}
	};
	private final Set<TileCoord> rendering = Collections.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * Coordinates invalidated or cleared while a render was queued or running: a render that began
	 * before that drops its result, and the tile is requested again.
	 */
	private final Set<TileCoord> staleRenders = Collections.newSetFromMap(new ConcurrentHashMap<>());
	private final ConcurrentLinkedQueue<TileCoord> pendingGpuUpdate = new ConcurrentLinkedQueue<>();

	/**
	 * Per-chunk colours keyed by the chunk key of (cx, cz): 256 ints indexed lx + lz * 16. Chunks
	 * with no entry are drawn opaque black.
	 */
	private final ConcurrentHashMap<Long, int[]> colorCache;
	private final ExecutorService executor;
	private final AtomicInteger texSerial = new AtomicInteger();

	public SlippyTileCache(ConcurrentHashMap<Long, int[]> colorCache, ExecutorService executor) {
		this.colorCache = colorCache;
		this.executor = executor;
	}

	/**
	 * Returns a ready texture id, or null after queuing a render; queued uploads are applied
	 * first, so a render that just finished shows on this call.
	 */
	public class_2960 getOrRequest(TileCoord coord) {
		processPendingGpuUpdates();

		GpuTile gpu = gpuTiles.get(coord);
		if (gpu != null) {
			// A texture without pixels means invalidateChunk or trimming removed them: the old
			// image keeps showing while a fresh render is queued.
			if (!tilePixels.containsKey(coord) && !rendering.contains(coord)) {
				requestRender(coord);
			}
			return gpu.id();
		}

		int[] pixels = tilePixels.get(coord);
		if (pixels != null) {
			// Pixels exist but the texture was evicted from the 128-entry LRU, so it is uploaded
			// again here without re-rendering.
			GpuTile newGpu = uploadToGpu(pixels);
			gpuTiles.put(coord, newGpu);
			return newGpu.id();
		}

		requestRender(coord);
		return null;
	}

	/**
	 * Tries ever coarser zooms until one has a texture, requesting each missing tile on the way.
	 * It writes the offset and size of this tile's square inside that texture into uvOut, which
	 * needs three slots. Example: zoom 2, x = 5 (128 blocks) falls back to zoom 1 tile 2; ratio 2,
	 * localX 1, so uvOut[0] = 128 and uvOut[2] = 128.
	 */
	public class_2960 getFallback(TileCoord coord, int[] uvOut) {
		for (int fz = coord.zoom() - 1; fz >= TileCoord.MIN_ZOOM; fz--) {
			int b = TileCoord.blocksPerTile(fz);
			int tx = Math.floorDiv(coord.blockXStart(), b);
			int tz = Math.floorDiv(coord.blockZStart(), b);
			TileCoord fallback = new TileCoord(fz, tx, tz);
			class_2960 id = getOrRequest(fallback);
			if (id != null) {
				int ratio = TileCoord.blocksPerTile(fz) / TileCoord.blocksPerTile(coord.zoom());
				int localX = coord.x() - tx * ratio;
				int localZ = coord.z() - tz * ratio;
				uvOut[0] = localX * TileCoord.TILE_PX / ratio;
				uvOut[1] = localZ * TileCoord.TILE_PX / ratio;
				uvOut[2] = TileCoord.TILE_PX / ratio;
				return id;
			}
		}
		return null;
	}

	public void clear() {
		tilePixels.clear();
		// Running renders are marked stale so their results do not refill the emptied cache.
		staleRenders.addAll(rendering);
		rendering.clear();
		pendingGpuUpdate.clear();
		for (GpuTile gpu : gpuTiles.values()) {
			gpu.close();
		}
		gpuTiles.clear();
	}

	/**
	 * Drops cached pixels for the tile covering chunk (cx, cz) at every zoom. Tile widths are
	 * multiples of 16 blocks, so each range holds one tile. Textures stay on screen until a
	 * re-render replaces them.
	 */
	public void invalidateChunk(int cx, int cz) {
		for (int zoom = TileCoord.MIN_ZOOM; zoom <= TileCoord.MAX_ZOOM; zoom++) {
			int b = TileCoord.blocksPerTile(zoom);
			int txMin = Math.floorDiv(cx * 16, b);
			int txMax = Math.floorDiv(cx * 16 + 15, b);
			int tzMin = Math.floorDiv(cz * 16, b);
			int tzMax = Math.floorDiv(cz * 16 + 15, b);
			for (int tx = txMin; tx <= txMax; tx++) {
				for (int tz = tzMin; tz <= tzMax; tz++) {
					TileCoord coord = new TileCoord(zoom, tx, tz);
					if (rendering.contains(coord)) staleRenders.add(coord);
					tilePixels.remove(coord);
				}
			}
		}
	}

	private void processPendingGpuUpdates() {
		TileCoord tc;
		while ((tc = pendingGpuUpdate.poll()) != null) {
			int[] pixels = tilePixels.get(tc);
			// Pixels gone since the render finished: any old texture stays, and getOrRequest will
			// request it again.
			if (pixels == null) continue;
			GpuTile newGpu = uploadToGpu(pixels);
			// The previous texture for this coordinate is closed once replaced.
			GpuTile oldGpu = gpuTiles.put(tc, newGpu);
			if (oldGpu != null) {
				oldGpu.close();
			}
		}
	}

	private void requestRender(TileCoord coord) {
		// add returns false for a coordinate already in rendering, which is then not submitted
		// again.
		if (rendering.add(coord)) {
			executor.submit(() -> {
				try {
					// Clears a mark set before this render began; only marks set while it runs
					// drop the result.
					staleRenders.remove(coord);
					int[] pixels = renderTile(coord);
					tilePixels.put(coord, pixels);
					// Invalidated while rendering: the pixels may be stale, so they go again.
					if (staleRenders.remove(coord)) {
						// The two-argument remove deletes only this render's own array.
						tilePixels.remove(coord, pixels);
						return;
					}
					pendingGpuUpdate.offer(coord);

					// Past 512 arrays, trim to half: 513 entries remove 257, leaving 256.
					// Iteration order is not by age, so any tiles may go.
					if (tilePixels.size() > MAX_TILE_PIXELS) {
						int remove = tilePixels.size() - MAX_TILE_PIXELS / 2;
						Iterator<TileCoord> it = tilePixels.keySet().iterator();
						while (it.hasNext() && remove-- > 0) {
							it.next();
							it.remove();
						}
					}
				} finally {
					// Cleared in finally so a failed render does not block later requests for this
					// coordinate.
					rendering.remove(coord);
				}
			});
		}
	}

	private GpuTile uploadToGpu(int[] pixels) {
		class_1011 img = new class_1011(TileCoord.TILE_PX, TileCoord.TILE_PX, false);
		for (int y = 0; y < TileCoord.TILE_PX; y++) {
			for (int x = 0; x < TileCoord.TILE_PX; x++) {
				img.method_61941(x, y, pixels[x + y * TileCoord.TILE_PX]);
			}
		}

		class_1043 tex = new class_1043(() -> "fastfastmap_tile", img);
		// The counter gives every upload a fresh id, so a replacement never reuses its
		// predecessor's name.
		class_2960 id = class_2960.method_60655("fastfastmap", "tile_" + texSerial.getAndIncrement());
		class_310.method_1551().method_1531().method_4616(id, tex);
		tex.method_4524();

		return new GpuTile(id, tex);
	}

	private int[] renderTile(TileCoord coord) {
		return coord.zoom() >= 1 ? renderTileHiRes(coord) : renderTileLowRes(coord);
	}

	private int[] renderTileHiRes(TileCoord coord) {
		int zoom = coord.zoom();
		int b = TileCoord.blocksPerTile(zoom);
		// Example zoom 3: 64 blocks per tile and 4 pixels per block, so 4 × 4 chunks of 64 × 64
		// pixels.
		int ppb = TileCoord.pixelsPerBlock(zoom);
		int chunksPerSide = b / 16;
		int[] pixels = new int[TileCoord.TILE_PX * TileCoord.TILE_PX];

		int chunkX0 = coord.x() * chunksPerSide;
		int chunkZ0 = coord.z() * chunksPerSide;

		for (int dz = 0; dz < chunksPerSide; dz++) {
			for (int dx = 0; dx < chunksPerSide; dx++) {
				int cx = chunkX0 + dx;
				int cz = chunkZ0 + dz;
				long key = class_1923.method_8331(cx, cz);
				int[] chunkColors = colorCache.get(key);

				int basePixX = dx * 16 * ppb;
				int basePixZ = dz * 16 * ppb;

				for (int lz = 0; lz < 16; lz++) {
					for (int lx = 0; lx < 16; lx++) {
						// Each block colour fills a ppb × ppb square, one fill per row.
						int color = chunkColors != null ? chunkColors[lx + lz * 16] : 0xFF000000;
						int px = basePixX + lx * ppb;
						int pz = basePixZ + lz * ppb;
						for (int py = 0; py < ppb; py++) {
							int rowStart = px + (pz + py) * TileCoord.TILE_PX;
							Arrays.fill(pixels, rowStart, rowStart + ppb, color);
						}
					}
				}
			}
		}
		return pixels;
	}

	private int[] renderTileLowRes(TileCoord coord) {
		int zoom = coord.zoom();
		int bpp = TileCoord.blocksPerPixel(zoom);
		// Example zoom -1: 4 blocks per pixel, so each chunk becomes 4 × 4 pixels and the
		// 1024-block tile spans 64 chunks per side.
		int ppc = 16 / bpp;
		int chunksPerSide = TileCoord.blocksPerTile(zoom) / 16;
		int[] pixels = new int[TileCoord.TILE_PX * TileCoord.TILE_PX];

		int chunkX0 = coord.x() * chunksPerSide;
		int chunkZ0 = coord.z() * chunksPerSide;

		for (int dz = 0; dz < chunksPerSide; dz++) {
			for (int dx = 0; dx < chunksPerSide; dx++) {
				int cx = chunkX0 + dx;
				int cz = chunkZ0 + dz;
				long key = class_1923.method_8331(cx, cz);
				int[] chunkColors = colorCache.get(key);

				int basePixX = dx * ppc;
				int basePixZ = dz * ppc;

				for (int pz = 0; pz < ppc; pz++) {
					for (int px = 0; px < ppc; px++) {
						int color = averageBlockColors(chunkColors, px * bpp, pz * bpp, bpp);
						pixels[basePixX + px + (basePixZ + pz) * TileCoord.TILE_PX] = color;
					}
				}
			}
		}
		return pixels;
	}

	/**
	 * Averages each channel over the size × size block square at (startX, startZ), clipped to the
	 * chunk's 16 columns. The result is always opaque, and input alpha is ignored.
	 */
	private static int averageBlockColors(int[] chunkColors, int startX, int startZ, int size) {
		if (chunkColors == null) return 0xFF000000;
		long r = 0, g = 0, b = 0;
		int count = 0;
		int endX = Math.min(startX + size, 16);
		int endZ = Math.min(startZ + size, 16);
		for (int z = startZ; z < endZ; z++) {
			for (int x = startX; x < endX; x++) {
				int c = chunkColors[x + z * 16];
				r += (c >> 16) & 0xFF;
				g += (c >> 8) & 0xFF;
				b += c & 0xFF;
				count++;
			}
		}
		if (count == 0) return 0xFF000000;
		return 0xFF000000 | ((int)(r / count) << 16) | ((int)(g / count) << 8) | (int)(b / count);
	}

	@Environment(EnvType.CLIENT)
	private record GpuTile(class_2960 id, class_1043 texture) {
		/**
		 * Closes the tile: a call with its id, then the texture's own close. Used on LRU eviction,
		 * on replacement and by clear.
		 */
		void close() {
			class_310.method_1551().method_1531().method_4615(id);
			texture.close();
		}
	}
}
