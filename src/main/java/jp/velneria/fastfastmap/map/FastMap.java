package jp.velneria.fastfastmap.map;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_324;
import net.minecraft.class_332;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_3620;
import net.minecraft.class_638;

/**
 * FastMap central state.
 *
 * <p>Chunks are scanned on a background pool into a per-chunk color cache,
 * written into a 512×512 {@link MinimapTexture} (1 px per block) centered on
 * an anchor chunk, and drawn by {@link MinimapRenderer}. The anchor follows the
 * player once the player moves more than {@link #REANCHOR_THRESHOLD} chunks away.
 */
@Environment(EnvType.CLIENT)
public class FastMap {

    /**
     * Created eagerly at class load. All callers share this one instance through getInstance().
     */
    private static final FastMap INSTANCE = new FastMap();
    public static FastMap getInstance() { return INSTANCE; }

    private FastMap() {}

    /** Chunk distance from the anchor after which the texture is re-anchored on the player. */
    private static final int REANCHOR_THRESHOLD = 8;

    /** Chunks within this Chebyshev distance are included in the map texture. */
    private static final int VISIBLE_RANGE = 16;

    // ── State ────────────────────────────────────────────────────────────────
    /**
     * Per-chunk block color cache: chunkKey → 256-entry ARGB array (x + z*16).
     * Persists across chunk unloads within a session; cleared on world change.
     */
    private final ConcurrentHashMap<Long, int[]> colorCache = new ConcurrentHashMap<>();

    /** Throttle per-chunk rescans: chunkKey → last scan timestamp (ms). */
    private final ConcurrentHashMap<Long, Long> lastScanTime = new ConcurrentHashMap<>();

    /**
     * Applies only to onBlockUpdate. Chunk loads go through scheduleScan directly and are never
     * throttled.
     */
    private static final long RESCAN_COOLDOWN_MS = 1000L;

    /** Chunks with a block update held back by the cooldown; onTick rescans each once it passes. */
    private final ConcurrentHashMap<Long, class_2818> deferredRescans = new ConcurrentHashMap<>();

    /** Chunk keys whose colors have been computed and await writing to the GL texture. */
    private final ConcurrentLinkedQueue<Long> pendingUploads = new ConcurrentLinkedQueue<>();

    /**
     * Set on the game thread when the anchor moves. The next HUD frame consumes it and redraws the
     * whole texture around the new anchor.
     */
    private final AtomicBoolean pendingClear     = new AtomicBoolean(false);
    /**
     * Bumped when the world is left. A scan task keeps the value it saw at submit time and drops
     * its result if the value has changed since.
     */
    private final AtomicInteger worldGeneration  = new AtomicInteger(0);
    /**
     * Half the cores, clamped to 1..4 (2 cores → 1 thread, 16 cores → 4). The same pool also runs
     * cache saves.
     */
    private final ExecutorService scanExecutor   = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2)),
            r -> {
                Thread t = new Thread(r, "fastfastmap-scan");
                // Daemon threads, so queued or running scans do not keep the JVM alive at exit.
                t.setDaemon(true);
                return t;
            });

    private MinimapTexture    texture;
    private MinimapRenderer   renderer;
    private SlippyTileCache   tileCache;

    /** Chunk-X/Z of the player this tick. */
    private volatile long playerChunkPos = class_1923.method_8331(0, 0);
    /** Player world X/Z as floats packed into a long, updated on game thread. */
    private volatile long playerExactPos = 0L;
    /** Chunk-X/Z the texture is anchored on. */
    private volatile long anchorChunkPos = class_1923.method_8331(0, 0);
    /** Player yaw in degrees (Minecraft convention: 0=south, increases clockwise from S to W). */
    private volatile float playerYaw = 0f;

    /** Cache key for this session. */
    private String currentCacheKey = null;
    /** The world the caches and the texture belong to. */
    private class_638 currentWorld;
    /** True when colorCache has unsaved data. */
    private final AtomicBoolean cacheModified = new AtomicBoolean(false);
    /** Auto-save interval in ticks (~60 s). */
    private static final int AUTO_SAVE_TICKS = 20 * 60;
    /**
     * Counts ticks only while a cache key is set. It resets to 0 on world join and after every
     * save check.
     */
    private int autoSaveTicks = 0;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Called when a chunk is loaded. Schedules a background scan of the chunk.
     */
    public void onChunkLoad(class_638 world, class_2818 chunk) {
        scheduleScan(world, chunk);
    }

    /**
     * Rescans the chunk containing a changed block.
     * Throttled to {@link #RESCAN_COOLDOWN_MS} to avoid hammering scan threads; an update within
     * the cooldown is rescanned once it has passed.
     * Actual scheduling is deferred to the worker pool.
     */
    public void onBlockUpdate(class_638 world, class_2338 pos) {
        class_2818 chunk = world.method_8500(pos);
        if (chunk == null) return;

        long key = chunk.method_12004().method_8324();
        long now = System.currentTimeMillis();

        Long last = lastScanTime.get(key);
        // Defers the rescan when this chunk was scheduled less than 1000 ms ago.
        if (last != null && now - last < RESCAN_COOLDOWN_MS) {
            deferredRescans.put(key, chunk);
            return;
        }

        scheduleScan(world, chunk);
    }

    /**
     * Schedules a background scan for the given chunk. Shared by single block-change
     * rescans and chunk load.
     */
    private void scheduleScan(class_638 world, class_2818 chunk) {
        long key  = chunk.method_12004().method_8324();
        int  cx   = chunk.method_12004().field_9181;
        int  cz   = chunk.method_12004().field_9180;
        // The cooldown starts when the scan is scheduled, not when it finishes.
        lastScanTime.put(key, System.currentTimeMillis());
        // Captured on the calling thread, before the task can run.
        int generation = worldGeneration.get();
        scanExecutor.submit(() -> {
            int[] colors = scanChunk(world, chunk);
            // The world changed while scanning, so the result would land in the next world's
            // cache.
            if (worldGeneration.get() != generation) return;
            // The cache is written before the key is queued, so the HUD thread finds the colors
            // when it polls the key.
            colorCache.put(key, colors);
            // The world may have been left between the check and the put: the colors go again.
            if (worldGeneration.get() != generation) {
                colorCache.remove(key, colors);
                return;
            }
            pendingUploads.offer(key);
            cacheModified.set(true);

            // The field is read once because the game thread may set it to null on world leave.
            SlippyTileCache tc = tileCache;
            if (tc != null) {
                tc.invalidateChunk(cx, cz);
            }
        });
    }

    /**
     * Called when a chunk is unloaded. Clears timing so the chunk rescans
     * immediately on next visit.
     * The color cache entry is intentionally kept so that re-loading the same
     * area doesn't need a full rescan.
     */
    public void onChunkUnload(class_1923 pos) {
        // Only the throttle entry and a deferred rescan are dropped. Cached colors stay so the
        // area still draws.
        lastScanTime.remove(pos.method_8324());
        deferredRescans.remove(pos.method_8324());
    }

    /**
     * Called every client tick. Handles joining and leaving a world, deferred rescans, auto-saving,
     * and tracking the player; re-anchors the texture when the player moves too far.
     */
    public void onTick(class_310 client) {
        // Joining a world: there is a world but no texture yet. The cache is loaded before the
        // tile cache wraps it, and the loaded data is not counted as unsaved.
        if (texture == null && client.field_1687 != null) {
            currentWorld = client.field_1687;
            currentCacheKey = MapCacheStore.getCacheKey(client);
            MapCacheStore.load(currentCacheKey, colorCache);
            cacheModified.set(false);
            autoSaveTicks = 0;
            texture  = new MinimapTexture();
            renderer = new MinimapRenderer(texture);
            tileCache = new SlippyTileCache(colorCache, scanExecutor);
            // The first HUD frame draws the loaded colors around the anchor.
            pendingClear.set(true);
            // Update positions immediately so we don't use stale anchor=(0,0)
            if (client.field_1724 != null) {
                class_1923 cp = client.field_1724.method_31476();
                long pos = class_1923.method_8331(cp.field_9181, cp.field_9180);
                playerChunkPos = pos;
                anchorChunkPos = pos; // reset anchor to player position on world load
                packExactPos(client.field_1724.method_23317(), client.field_1724.method_23321());
            }
        }
        // Leaving a world: the texture still exists but the world is gone, or was replaced (a
        // portal); a new world is joined on the next tick.
        if (texture != null && client.field_1687 != currentWorld) {
            // Bumped first so scans still in flight discard their results instead of refilling the
            // caches cleared below.
            worldGeneration.incrementAndGet();
            if (currentCacheKey != null && cacheModified.get()) {
                String key = currentCacheKey;
                // A copy is saved on a worker thread, because colorCache is cleared a few lines
                // later.
                ConcurrentHashMap<Long, int[]> snapshot = new ConcurrentHashMap<>(colorCache);
                scanExecutor.submit(() -> MapCacheStore.save(key, snapshot));
            }
            currentCacheKey = null;
            currentWorld = null;
            texture.close();
            texture = null;
            renderer = null;
            tileCache.clear();
            tileCache = null;
            colorCache.clear();
            lastScanTime.clear();
            deferredRescans.clear();
            pendingUploads.clear();
            // Dropped so the next world does not start with a redraw queued for this world's
            // anchor.
            pendingClear.set(false);
        }
        // Block updates held back by the cooldown are rescanned once it has passed.
        long now = System.currentTimeMillis();
        deferredRescans.forEach((key, chunk) -> {
            if (now - lastScanTime.getOrDefault(key, 0L) >= RESCAN_COOLDOWN_MS
                    && deferredRescans.remove(key, chunk)) {
                scheduleScan(client.field_1687, chunk);
            }
        });

        // Auto-save every ~60 s
        if (currentCacheKey != null && ++autoSaveTicks >= AUTO_SAVE_TICKS) {
            autoSaveTicks = 0;
            // The flag is cleared before the copy, so a scan that lands during the copy marks the
            // cache dirty again for the next interval.
            if (cacheModified.compareAndSet(true, false)) {
                String key = currentCacheKey;
                ConcurrentHashMap<Long, int[]> snapshot = new ConcurrentHashMap<>(colorCache);
                scanExecutor.submit(() -> MapCacheStore.save(key, snapshot));
            }
        }

        if (client.field_1724 != null) {
            playerYaw = client.field_1724.method_36454();
            packExactPos(client.field_1724.method_23317(), client.field_1724.method_23321());
            class_1923 cp = client.field_1724.method_31476();
            long newPos = class_1923.method_8331(cp.field_9181, cp.field_9180);
            if (newPos != playerChunkPos) {
                playerChunkPos = newPos;
                long anchor = anchorChunkPos;
                int acx = class_1923.method_8325(anchor);
                int acz = class_1923.method_8332(anchor);
                // Re-anchor on the player and redraw the texture once they leave the anchor area
                if (Math.abs(cp.field_9181 - acx) > REANCHOR_THRESHOLD
                        || Math.abs(cp.field_9180 - acz) > REANCHOR_THRESHOLD) {
                    anchorChunkPos = newPos;
                    // The redraw is left to the HUD thread, which is the only thread that writes
                    // the texture.
                    pendingClear.set(true);
                }
            }
        }

    }

    /** Pack float X/Z into a long (X in low 32 bits, Z in high 32 bits). */
    private void packExactPos(double x, double z) {
        float px = (float) x;
        float pz = (float) z;
        // The mask stops sign extension. Without it, x = -1.5f (bits 0xBFC00000) would fill the Z
        // half with ones.
        playerExactPos = (long)Float.floatToRawIntBits(px) & 0xFFFFFFFFL
                       | (long)Float.floatToRawIntBits(pz) << 32;
    }

    /** Called every HUD frame. Uploads pending texture changes then renders. */
    public void onHudRender(class_332 ctx) {
        if (texture == null || renderer == null) return;

        // Unpack exact player position from long
        long exactPacked = playerExactPos;
        float playerX = Float.intBitsToFloat((int)(exactPacked & 0xFFFFFFFFL));
        // Mirror of packExactPos: X is in the low 32 bits and Z in the high 32 bits.
        float playerZ = Float.intBitsToFloat((int)(exactPacked >>> 32));

        // The anchor is read once, so the redraw and the queued writes in this frame use the same
        // anchor even if the game thread moves it.
        long anchorPacked = anchorChunkPos;
        int acx = class_1923.method_8325(anchorPacked);
        int acz = class_1923.method_8332(anchorPacked);

        boolean needsUpload = false;

        // Chunk offsets -16..+15 land inside the 512 px texture. Offset +16 starts at pixel 512
        // and writeChunk clips it.
        if (pendingClear.compareAndSet(true, false)) {
            texture.clear();
            colorCache.forEach((chunkKey, chunkColors) -> {
                class_1923 pos = new class_1923(chunkKey);
                if (Math.abs(pos.field_9181 - acx) <= VISIBLE_RANGE &&
                    Math.abs(pos.field_9180 - acz) <= VISIBLE_RANGE) {
                    texture.writeChunk(pos.field_9181, pos.field_9180, chunkColors, acx, acz);
                }
            });
            needsUpload = true;
        }

        Long key;
        // Keys may repeat. A key whose colors were removed by a world change is skipped.
        while ((key = pendingUploads.poll()) != null) {
            int[] colors = colorCache.get(key);
            if (colors != null) {
                class_1923 pos = new class_1923(key);
                texture.writeChunk(pos.field_9181, pos.field_9180, colors, acx, acz);
                needsUpload = true;
            }
        }

        // At most one GPU upload per frame, however many chunks were written.
        if (needsUpload) texture.upload();

        // Player position in blocks relative to the anchor chunk's low corner. Example: anchor
        // chunk X 2, player X 37.5 → 37.5 - 32 = 5.5.
        float uvDeltaX = playerX - acx * 16f;
        float uvDeltaZ = playerZ - acz * 16f;
        renderer.render(ctx, uvDeltaX, uvDeltaZ);
    }

    public class_2960 getTextureId()        { return texture != null ? texture.getId() : null; }
    public SlippyTileCache getTileCache()   { return tileCache; }
    public long  getPlayerExactPos()        { return playerExactPos; }
    public long  getAnchorChunkPos()        { return anchorChunkPos; }
    public float getPlayerYaw()             { return playerYaw; }

    // ── Chunk scanning ────────────────────────────────────────────────────────

    /** Scans 256 blocks in a chunk, returns 256-entry ARGB array (x + z*16). Runs on scanExecutor. */
    private static int[] scanChunk(class_638 world, class_2818 chunk) {
        int[] colors = new int[256];
        // Cached surface heights for Y-based shading
        int[] topY = new int[256];

        class_1923 chunkPos = chunk.method_12004();
        int cx = chunkPos.field_9181;
        int cz = chunkPos.field_9180;

        class_2338.class_2339 mutable = new class_2338.class_2339();
        class_324 blockColors = class_310.method_1551().method_1505();

        // Pass 1: cache surface heights so neighbour lookups are free
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            // Pass 1 stores all heights first, so the slope shading below reads neighbours from
            // the array. Neighbours in other chunks are never read.
            topY[x + z * 16] = chunk.method_12005(class_2902.class_2903.field_13202, x, z);
        }

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int idx    = x + z * 16;
                int surfaceY = topY[idx];
                mutable.method_10103(cx * 16 + x, surfaceY, cz * 16 + z);
                class_2680 state = chunk.method_8320(mutable);

                // ── Water column depth ────────────────────────────────────
                int waterDepth = 0;
                int waterArgb  = -1;
                class_3610 fs = state.method_26227();
                boolean isWater = fs.method_39360(class_3612.field_15910) || fs.method_39360(class_3612.field_15909);
                if (isWater) {
                    // Water tint from the registered color provider
                    int tint = blockColors.method_1697(state, world, mutable, 0);
                    // When the provider returns -1 (no tint), the fixed fallback is used. The
                    // result is always forced opaque.
                    waterArgb = tint != -1 ? (tint | 0xFF000000) : 0xFF3F76E4;

                    // Walk down until we find solid non-fluid ground
                    for (int d = 1; d <= 32; d++) {
                        mutable.method_33098(surfaceY - d);
                        class_2680 below = chunk.method_8320(mutable);
                        if (below.method_26227().method_15769() && !below.method_26215()) {
                            state      = below;
                            waterDepth = d;
                            break;
                        }
                    }
                    // No ground was found, so the cursor and state go back to the surface block,
                    // and the depth is treated as 16.
                    if (waterDepth == 0) {
                        // No ground within 32 blocks – treat as deep water
                        waterDepth = 16;
                        mutable.method_33098(surfaceY);
                        state = chunk.method_8320(mutable);
                    }
                }

                int argb;
                class_3620 mapColor = state.method_26205(chunk, mutable);
                // Slope shading: NORMAL brightness scaled by the height difference
                // to the north, west and north-west neighbours.
                int northY = z > 0 ? topY[x + (z - 1) * 16] : surfaceY;
                int westY  = x > 0 ? topY[(x - 1) + z * 16] : surfaceY;
                int nwY    = (x > 0 && z > 0) ? topY[(x-1) + (z-1)*16] : surfaceY;
                float avgNeighbor = (northY + westY + nwY) / 3.0f;
                float heightDiff = surfaceY - avgNeighbor;
                // The factor is clamped to 0.75..1.2. Example: 4 blocks above the neighbours →
                // 1.1. The clamp limits are reached at +8 and -10.
                float shadeFactor = Math.max(0.75f, Math.min(1.2f, 1.0f + heightDiff * 0.025f));
                argb = mapColor.method_15820(class_3620.class_6594.field_34760);
                {
                    // The factor can exceed 1, so channels are capped at 255.
                    int sr = Math.min(255, (int)(((argb >> 16) & 0xFF) * shadeFactor));
                    int sg = Math.min(255, (int)(((argb >>  8) & 0xFF) * shadeFactor));
                    int sb = Math.min(255, (int)((argb & 0xFF) * shadeFactor));
                    argb = (argb & 0xFF000000) | (sr << 16) | (sg << 8) | sb;
                }

                // Apply the block's tint from the color provider
                int tint = blockColors.method_1697(state, world, mutable, 0);
                if (tint != -1) {
                    argb = multiplyColors(argb, tint | 0xFF000000);
                }

                // ── Water depth shading ──────────────────────────────────
                if (waterArgb != -1) {
                    // Depth 1 → alpha 0.40, dark 0.955. Depth 10 → 0.85, 0.55. Depth 16 → 0.85,
                    // 0.28. Darkness reaches its 0.25 floor from depth 17.
                    float alpha = Math.min(0.85f, 0.35f + waterDepth * 0.05f);
                    float dark  = Math.max(0.25f, 1f - waterDepth * 0.045f);
                    int bR = (argb     >> 16) & 0xFF, bG = (argb     >> 8) & 0xFF, bB = argb     & 0xFF;
                    int wR = (waterArgb>> 16) & 0xFF, wG = (waterArgb>> 8) & 0xFF, wB = waterArgb & 0xFF;
                    int r = Math.min(255, (int)((wR * alpha + bR * (1f - alpha)) * dark));
                    int g = Math.min(255, (int)((wG * alpha + bG * (1f - alpha)) * dark));
                    int b = Math.min(255, (int)((wB * alpha + bB * (1f - alpha)) * dark));
                    // Water pixels are always fully opaque.
                    argb = 0xFF000000 | (r << 16) | (g << 8) | b;
                }

                colors[idx] = argb;
            }
        }

        return colors;
    }

    /** Multiplies the RGB channels; keeps the base alpha. */
    private static int multiplyColors(int base, int tint) {
        int a = (base >> 24) & 0xFF;
        // Channel product scaled back to 0..255. Example: 200 × 128 / 255 = 100.
        int r = ((base >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((base >>  8) & 0xFF) * ((tint >>  8) & 0xFF) / 255;
        int b =  (base        & 0xFF) * ( tint        & 0xFF) / 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
