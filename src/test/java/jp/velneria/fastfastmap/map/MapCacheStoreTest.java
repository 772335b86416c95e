/*
 * Checks how MapCacheStore names and fills its per-world files, which land in the shared
 * launcher's run directory under fastfastmap. The key checks switch the client between a world, a
 * server and nothing, and one check confirms that a client with no key leaves no file behind. The
 * load check calls save and load directly, with hand-built maps and a hand-written truncated file.
 */
package jp.velneria.fastfastmap.map;

import static jp.velneria.fastfastmap.Game.GAME;
import static jp.velneria.fastfastmap.Game.RUN_DIRECTORY;
import static jp.velneria.fastfastmap.Game.STONE;
import static jp.velneria.fastfastmap.Game.await;
import static jp.velneria.fastfastmap.Game.join;
import static jp.velneria.fastfastmap.Game.minimap;
import static jp.velneria.fastfastmap.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import net.minecraft.class_638;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;

/** The cache's keys, a client with no key, and what a load adds. */
class MapCacheStoreTest {
    /**
     * The store resolves its files under the client's run directory, which is RUN_DIRECTORY here,
     * so this is where they appear.
     */
    private static final File CACHE = new File(RUN_DIRECTORY, "fastfastmap");

    @Test
    void keysKeepWorldsAndServersApartAsFileNames() {
        // The space and the slash in the name become underscores in the key.
        run("leave", "world My World/1");
        String world = MapCacheStore.getCacheKey(GAME.client);
        run("leave", "server My World/1");
        String server = MapCacheStore.getCacheKey(GAME.client);
        run("leave");
        assertEquals(List.of("sp_My_World_1_minecraft_overworld", "mp_My_World_1_minecraft_overworld"), List.of(world, server));
        // With neither a singleplayer server nor a server entry set, the key is null.
        assertNull(MapCacheStore.getCacheKey(GAME.client));
    }

    @Test
    void aClientWithNeitherWorldNorServerWritesNoFile() {
        run("leave");
        // A world and a player but no server or server entry, so getCacheKey gives null while the
        // minimap still scans.
        GAME.client.field_1687 = new class_638();
        GAME.client.field_1724 = new class_746();
        run("tick", "layer 0 0 15 15 60 stone", "load 0 0 0 0");
        await(() -> minimap(8, 8) == STONE);
        // Files already present, from other tests too; list gives null while the folder doesn't
        // exist yet.
        Set<String> before = Set.of(CACHE.list() == null ? new String[0] : CACHE.list());
        run("leave");
        // A save after it on the same pool: once its file is there, a save of this one would be too.
        String level = join("barrier");
        run("layer 0 0 15 15 60 stone", "load 0 0 0 0");
        await(() -> minimap(8, 8) == STONE);
        run("leave");
        String file = "sp_" + level + "_minecraft_overworld.bin.gz";
        await(() -> new File(CACHE, file).exists());
        // Only the barrier world's file may be new, so the keyless session wrote nothing.
        assertEquals(Set.of(file), Set.of(CACHE.list()).stream()
                .filter(name -> !before.contains(name)).collect(java.util.stream.Collectors.toSet()));
    }

    @Test
    void loadingAddsOnlyChunksNotScannedYetAndATruncatedFileNone() throws IOException {
        int[] scanned = new int[256];
        // Two all-zero chunks are saved under one key.
        MapCacheStore.save("sp_whole", new ConcurrentHashMap<>(Map.of(1L, new int[256], 2L, new int[256])));
        ConcurrentHashMap<Long, int[]> scannedFirst = new ConcurrentHashMap<>(Map.of(1L, scanned));
        MapCacheStore.load("sp_whole", scannedFirst);
        // Chunk 1 was already present, so putIfAbsent keeps the scanned array; only chunk 2 comes
        // from the file.
        assertSame(scanned, scannedFirst.get(1L));
        assertEquals(Set.of(1L, 2L), scannedFirst.keySet());

        Path file = CACHE.toPath().resolve("sp_truncated.bin.gz");
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            // The header promises 2 chunks but only one follows, so the second readLong hits the
            // end of the stream; load then returns before merging, and even the complete chunk 5
            // is not added.
            out.writeInt(2);
            out.writeLong(5L);
            for (int i = 0; i < 256; i++) out.writeInt(0xFF123456);
        }
        ConcurrentHashMap<Long, int[]> cache = new ConcurrentHashMap<>(Map.of(1L, new int[256]));
        MapCacheStore.load("sp_truncated", cache);
        // A null key returns at once without touching the cache.
        MapCacheStore.load(null, cache);
        assertEquals(Set.of(1L), cache.keySet());
    }
}
