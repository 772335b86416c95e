// Stand-in launcher: does the host's part of Fabric Loader and Minecraft for this mod, and no more.
// It reads fabric.mod.json, calls the entrypoints named there (the mixins are woven by
// launcher.mixin.MixinClassLoader), then plays a scripted session on the stand-in game, one command
// a line, printing a line for each. See the README for the commands.
package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1041;
import net.minecraft.class_1132;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_324;
import net.minecraft.class_332;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_437;
import net.minecraft.class_5219;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import org.lwjgl.glfw.GLFW;

/**
 * Plays the host for the mod, both in tests and from the command line. start reads fabric.mod.json
 * once per JVM, builds the client and calls the main, client and modmenu entrypoints. run then
 * turns each script line into a change of world, chunk events, ticks, input or a drawn frame.
 * Blocks come from a fixed table of names with map colours, a fluid for water and tints registered
 * with the block colours, and any other name throws. An error in a line is printed as that line's
 * result rather than thrown, so a script keeps going.
 */
public final class Launcher {
    public static final int WIDTH = 640, HEIGHT = 360;
    private static final Map<String, class_2680> BLOCKS = new HashMap<>();
    private static final class_324 BLOCK_COLORS = new class_324();
    private static Launcher started;

    static {
        BLOCKS.put("air", class_2680.AIR);
        block("stone", 0x707070, null, -1);
        block("grass_block", 0x7FB238, null, 0x91BD59);
        block("sand", 0xF7E9A3, null, -1);
        block("water", 0x4040FF, class_3612.field_15910, 0x3F76E4);
        block("oak_leaves", 0x007C00, null, 0x77AB2F);
        block("snow", 0xFFFFFF, null, -1);
    }

    public final class_310 client;
    private final PrintStream out;

    private Launcher(File runDirectory, PrintStream out) {
        this.client = new class_310(runDirectory, new class_1041(WIDTH, HEIGHT), BLOCK_COLORS);
        this.out = out;
    }

    private static void block(String name, int mapColor, class_3611 fluid, int tint) {
        class_2680 state = new class_2680(mapColor, fluid);
        BLOCKS.put(name, state);
        if (tint != -1) BLOCK_COLORS.register(state, tint);
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        File runDirectory = new File("run");
        int option = rest.indexOf("--run-dir");
        if (option >= 0) {
            runDirectory = new File(rest.get(option + 1));
            rest.subList(option, option + 2).clear();
        }
        if (rest.size() != 1) {
            System.err.println("usage: Launcher [--run-dir DIR] SCRIPT");
            System.exit(2);
        }
        Launcher launcher = start(runDirectory, System.out);
        for (String line : Files.readAllLines(Path.of(rest.get(0)))) launcher.run(line);
    }

    /** Loads the mod once in this JVM, as Fabric does, and prints what it registered. */
    public static synchronized Launcher start(File runDirectory, PrintStream out) throws Exception {
        // Later calls return the first launcher and ignore their own run directory and output.
        if (started != null) return started;
        JsonObject mod;
        try (var in = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        Launcher launcher = started = new Launcher(runDirectory, out);
        out.println("mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString()
                + ", mixins " + mod.get("mixins"));
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (Object main : entrypoints(entrypoints, "main")) ((ModInitializer) main).onInitialize();
        for (Object client : entrypoints(entrypoints, "client")) ((ClientModInitializer) client).onInitializeClient();
        for (class_304 key : KeyBindingHelper.REGISTERED) {
            out.println("key binding \"" + class_2561.method_43471(key.translationKey) + "\": key "
                    + Character.toString(key.code) + ", category \"" + class_2561.method_43471("key.category."
                    + key.category.id().namespace() + "." + key.category.id().path()) + "\"");
        }
        for (HudElementRegistry.Attached hud : HudElementRegistry.ATTACHED) {
            out.println("hud element " + hud.id() + " after " + hud.after());
        }
        for (Object modMenu : entrypoints(entrypoints, "modmenu")) {
            boolean button = ((ModMenuApi) modMenu).getModConfigScreenFactory() != null;
            out.println("mod menu: " + (button ? "a" : "no") + " configure button");
        }
        boolean woven = Arrays.stream(class_638.class.getDeclaredMethods())
                .anyMatch(m -> m.getName().contains("onHandleBlockUpdate"));
        out.println("ClientWorldMixin woven into class_638: " + (woven ? "yes" : "no"));
        return launcher;
    }

    private static List<Object> entrypoints(JsonObject entrypoints, String name) throws Exception {
        List<Object> created = new ArrayList<>();
        if (!entrypoints.has(name)) return created;
        for (JsonElement className : entrypoints.getAsJsonArray(name)) {
            // Each entry is taken as a class name and built through its no-argument constructor;
            // Fabric Loader also accepts entries that name a static field or method with "::",
            // which this lookup would fail to load.
            created.add(Class.forName(className.getAsString()).getDeclaredConstructor().newInstance());
        }
        return created;
    }

    /** Runs one script line; '#' starts a comment. */
    public void run(String line) {
        String command = line.replaceFirst("#.*", "").trim();
        if (command.isEmpty()) return;
        String[] a = command.split("\\s+");
        String result;
        try {
            result = execute(a, command.substring(a[0].length()).trim());
        } catch (Exception e) {
            result = "error: " + e;
        }
        out.println("> " + command + "  ->  " + result);
    }

    private static int i(String s) { return Integer.parseInt(s); }

    private class_2680 block(String name) {
        class_2680 state = BLOCKS.get(name);
        if (state == null) throw new IllegalArgumentException("unknown block " + name);
        return state;
    }

    private String execute(String[] a, String rest) throws Exception {
        class_638 world = client.field_1687;
        class_437 screen = client.field_1755;
        switch (a[0]) {
            case "world", "server" -> {
                // Joining sets only one of the singleplayer server and the server entry, which is
                // what getCacheKey checks to pick the sp_ or mp_ prefix.
                client.server = a[0].equals("world") ? new class_1132(new class_5219(rest)) : null;
                client.serverEntry = a[0].equals("server") ? new class_642(rest) : null;
                client.field_1687 = new class_638();
                client.field_1724 = new class_746();
                return "joined " + (a[0].equals("world") ? "singleplayer world " : "server ") + rest;
            }
            case "portal" -> {
                String[] id = rest.split(":", 2);
                client.field_1687 = new class_638(class_2960.method_60655(id[0], id[1]));
                return "through a portal to " + rest;
            }
            case "layer" -> {
                class_2680 state = block(a[6]);
                int n = 0;
                for (int x = Math.min(i(a[1]), i(a[3])); x <= Math.max(i(a[1]), i(a[3])); x++)
                    for (int z = Math.min(i(a[2]), i(a[4])); z <= Math.max(i(a[2]), i(a[4])); z++, n++)
                        world.chunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16)).set(x, i(a[5]), z, state);
                return n + " blocks set";
            }
            case "block" -> {
                world.method_41928(new class_2338(i(a[1]), i(a[2]), i(a[3])), block(a[4]), 3);
                return "block update sent";
            }
            case "load", "unload" -> {
                boolean load = a[0].equals("load");
                int x2 = load ? i(a[3]) : i(a[1]), z2 = load ? i(a[4]) : i(a[2]), n = 0;
                for (int cx = Math.min(i(a[1]), x2); cx <= Math.max(i(a[1]), x2); cx++)
                    for (int cz = Math.min(i(a[2]), z2); cz <= Math.max(i(a[2]), z2); cz++, n++) {
                        if (load) ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(world, world.chunk(cx, cz));
                        else ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(world, world.chunk(cx, cz));
                    }
                return n + " chunks " + a[0] + "ed";
            }
            case "player" -> {
                client.field_1724.x = Double.parseDouble(a[1]);
                client.field_1724.z = Double.parseDouble(a[2]);
                client.field_1724.yaw = Float.parseFloat(a[3]);
                return "player at " + a[1] + ", " + a[2] + " facing " + a[3];
            }
            case "tick" -> {
                int n = a.length > 1 ? i(a[1]) : 1;
                for (int t = 0; t < n; t++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                return n + " ticks, screen " + name(client.field_1755);
            }
            case "wait" -> {
                Thread.sleep(Long.parseLong(a[1]));
                return "waited";
            }
            case "key" -> {
                int code = switch (a[1]) {
                    case "m" -> GLFW.GLFW_KEY_M;
                    case "r" -> GLFW.GLFW_KEY_R;
                    case "escape" -> GLFW.GLFW_KEY_ESCAPE;
                    default -> throw new IllegalArgumentException("unknown key " + a[1]);
                };
                if (screen != null) {
                    boolean handled = screen.method_25404(new class_11908(code));
                    return "to " + name(screen) + (handled ? ", handled" : ", not handled") + "; screen " + name(client.field_1755);
                }
                KeyBindingHelper.REGISTERED.stream().filter(k -> k.code == code).forEach(class_304::press);
                return "pressed, taken on the next tick";
            }
            case "scroll" -> {
                return "consumed: " + screen.method_25401(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0, Double.parseDouble(a[3]));
            }
            case "drag" -> {
                return "consumed: " + screen.method_25403(new class_11909(Double.parseDouble(a[2]), Double.parseDouble(a[3]), i(a[1])),
                        Double.parseDouble(a[4]), Double.parseDouble(a[5]));
            }
            case "frame" -> {
                class_332 ctx = frame();
                BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, WIDTH, HEIGHT, ctx.pixels, 0, WIDTH);
                File file = new File(rest);
                file.getAbsoluteFile().getParentFile().mkdirs();
                ImageIO.write(image, "png", file);
                return "wrote " + file + (ctx.texts.isEmpty() ? "" : ", texts " + ctx.texts);
            }
            case "leave" -> {
                client.field_1687 = null;
                client.field_1724 = null;
                client.server = null;
                client.serverEntry = null;
                client.method_1507(null);
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                return "left the world";
            }
            default -> throw new IllegalArgumentException("unknown command");
        }
    }

    private static String name(class_437 screen) { return screen == null ? "none" : screen.getClass().getSimpleName(); }

    /** Draws the HUD elements, then the open screen, into a new frame of the window's size. */
    public class_332 frame() {
        class_332 ctx = new class_332(WIDTH, HEIGHT);
        Arrays.fill(ctx.pixels, 0xFF78A7FF); // the game's sky stands behind the HUD
        for (HudElementRegistry.Attached hud : HudElementRegistry.ATTACHED) hud.element().render(ctx, new class_9779());
        if (client.field_1755 != null) client.field_1755.method_25394(ctx, 0, 0, 0f);
        return ctx;
    }
}
