package jp.velneria.fastfastmap;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import launcher.Launcher;
import net.minecraft.class_332;

/** The mod as the stand-in launcher loads it, shared by all tests (Fabric loads a mod once). */
public final class Game {
    /** Minimap and map colours of flat stone, flat snow, and snow raised 10 blocks (shaded to white). */
    public static final int STONE = 0xFF606060, SNOW = 0xFFDCDCDC, WHITE = 0xFFFFFFFF;
    public static final File RUN_DIRECTORY = new File("target/test-run");
    public static final Launcher GAME = start();

    private Game() {}

    private static Launcher start() {
        try {
            return Launcher.start(RUN_DIRECTORY, new PrintStream(OutputStream.nullOutputStream()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void run(String... lines) {
        for (String line : lines) GAME.run(line);
    }

    /** Leaves any world and joins a new singleplayer world; returns its level name. */
    public static String join(String name) {
        String level = name + System.nanoTime();
        run("leave", "world " + level, "tick");
        return level;
    }

    public static int pixel(int x, int y) {
        return pixel(GAME.frame(), x, y);
    }

    public static int pixel(class_332 frame, int x, int y) {
        return frame.pixels[x + y * frame.width];
    }

    /** The minimap pixel of a block: the window's centre (550, 270) is the player's block. */
    public static int minimap(int blockX, int blockZ) {
        var player = GAME.client.field_1724;
        return pixel(550 + blockX - (int) Math.floor(player.x), 270 + blockZ - (int) Math.floor(player.z));
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
