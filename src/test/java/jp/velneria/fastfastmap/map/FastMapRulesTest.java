package jp.velneria.fastfastmap.map;

import static jp.velneria.fastfastmap.Game.await;
import static jp.velneria.fastfastmap.Game.SNOW;
import static jp.velneria.fastfastmap.Game.STONE;
import static jp.velneria.fastfastmap.Game.WHITE;
import static jp.velneria.fastfastmap.Game.join;
import static jp.velneria.fastfastmap.Game.minimap;
import static jp.velneria.fastfastmap.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.class_1923;
import org.junit.jupiter.api.Test;

/** The rules the minimap rests on: scan colours, re-anchoring and the rescan throttle. */
class FastMapRulesTest {
    @Test
    void scanShadesSlopesWithinTheClampMultipliesTintsAndBlendsWaterByDepth() {
        join("scan");
        run("player -40 -40 0", "tick", "layer 0 0 15 15 60 stone",
                "layer 5 5 5 5 64 stone",                          // 4 above its neighbours: x1.1
                "layer 10 5 10 5 80 stone",                        // 20 above: clamped to x1.2
                "layer 5 10 5 10 60 air", "layer 5 10 5 10 40 stone", // 20 below: clamped to x0.75
                "layer 10 10 10 10 60 grass_block",                // tinted 0x91BD59
                "layer 2 12 2 12 61 water", "layer 2 12 2 12 62 water", // 2 deep over stone
                "layer 12 12 12 12 60 water",                      // no ground below
                "load 0 0 0 0");
        await(() -> minimap(0, 0) == STONE);
        assertEquals(List.of(0xFF696969, 0xFF737373, 0xFF484848, 0xFF3D7110, 0xFF4B628F, 0xFF0F1D3E),
                List.of(minimap(5, 5), minimap(10, 5), minimap(5, 10), minimap(10, 10), minimap(2, 12), minimap(12, 12)));
    }

    @Test
    void movingMoreThanEightChunksFromTheAnchorRedrawsAroundThePlayer() {
        join("anchor");
        run("layer 144 0 159 15 60 snow", "load 9 0 9 0", "player 135 8 0", "tick");
        await(() -> minimap(158, 14) == SNOW);
        assertEquals(class_1923.method_8331(0, 0), FastMap.getInstance().getAnchorChunkPos());
        run("player 150 8 0", "tick");
        assertEquals(class_1923.method_8331(9, 0), FastMap.getInstance().getAnchorChunkPos());
        assertEquals(SNOW, minimap(158, 14));
    }

    @Test
    void blockUpdatesRescanAChunkAtMostOnceASecondUntilItUnloads() {
        join("throttle");
        run("player -40 -40 0", "tick", "layer 0 0 31 15 60 stone", "load 0 0 0 0");
        await(() -> minimap(8, 8) == STONE);
        // Chunk 0 was scheduled under a second ago; chunk 1 never was.
        run("block 8 70 8 snow", "block 24 70 8 snow");
        await(() -> minimap(24, 8) == WHITE);
        assertEquals(STONE, minimap(8, 8));
        // The held-back update is rescanned on the first tick after the second.
        run("wait 1000", "tick");
        await(() -> minimap(8, 8) == WHITE);
        run("unload 0 0", "block 8 70 8 air");
        await(() -> minimap(8, 8) == STONE);
    }
}
