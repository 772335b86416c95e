package jp.velneria.fastfastmap.map;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_642;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-world color cache on disk: one gzip file a world or server in the game's run directory under
 * {@code fastfastmap/}, holding a chunk count, then each chunk key and its 256 ARGB colors.
 */
@Environment(EnvType.CLIENT)
public final class MapCacheStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("fastfastmap");

    private MapCacheStore() {}

    /**
     * Names the world the client is in: "sp_" and the level name in singleplayer, "mp_" and the
     * address on a server, then "_" and the dimension's id, made safe as a file name; null for
     * neither. Each dimension has its own map.
     */
    public static String getCacheKey(class_310 client) {
        class_1132 server = client.method_1576();
        class_642 entry = client.method_1558();
        String key;
        if (server != null) {
            key = "sp_" + server.method_27728().method_150();
        } else if (entry != null) {
            key = "mp_" + entry.field_3761;
        } else {
            return null;
        }
        key += "_" + client.field_1687.method_27983().method_29177();
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static Path file(String key) {
        return class_310.method_1551().field_1697.toPath().resolve("fastfastmap").resolve(key + ".bin.gz");
    }

    /**
     * Adds the colors saved under the key for chunks the cache doesn't hold yet: a chunk scanned
     * before the load keeps its fresh colors. A file that can't be read leaves the cache as it was.
     */
    public static void load(String key, ConcurrentHashMap<Long, int[]> colorCache) {
        if (key == null) return;
        Path file = file(key);
        if (!Files.exists(file)) return;
        Map<Long, int[]> loaded = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            for (int n = in.readInt(); n > 0; n--) {
                long chunkKey = in.readLong();
                int[] colors = new int[256];
                for (int i = 0; i < 256; i++) colors[i] = in.readInt();
                loaded.put(chunkKey, colors);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not read the map cache {}: {}", file, e.toString());
            return;
        }
        loaded.forEach(colorCache::putIfAbsent);
    }

    /**
     * Writes every chunk under the key. Runs on the worker pool, where two saves of one key may
     * overlap, so each writes its own temporary file and moves it into place.
     */
    public static void save(String key, ConcurrentHashMap<Long, int[]> snapshot) {
        Path file = file(key);
        Path tmp = null;
        try {
            Files.createDirectories(file.getParent());
            tmp = Files.createTempFile(file.getParent(), key, ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(Files.newOutputStream(tmp))))) {
                out.writeInt(snapshot.size());
                for (Map.Entry<Long, int[]> entry : snapshot.entrySet()) {
                    out.writeLong(entry.getKey());
                    for (int color : entry.getValue()) out.writeInt(color);
                }
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.warn("Could not save the map cache {}: {}", file, e.toString());
            try {
                if (tmp != null) Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
                // Nothing more to do; the old file, if any, is still in place.
            }
        }
    }
}
