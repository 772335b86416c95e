// Stand-in for Minecraft's MinecraftClient (class_310): the launcher creates it and fills in the
// world, player, server and server entry as a session goes.
package net.minecraft;

import java.io.File;

public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public final File field_1697;
    public class_1132 server;
    public class_642 serverEntry;

    private final class_1041 window;
    private final class_324 blockColors;
    private final class_1060 textureManager = new class_1060();
    private final class_327 textRenderer = new class_327();

    public class_310(File runDirectory, class_1041 window, class_324 blockColors) {
        field_1697 = runDirectory;
        this.window = window;
        this.blockColors = blockColors;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** setScreen: sizes the screen to the window and initialises it; null closes. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen == null) return;
        screen.field_22787 = this;
        screen.field_22793 = textRenderer;
        screen.field_22789 = window.method_4486();
        screen.field_22790 = window.method_4502();
        screen.method_25426();
    }

    public class_1041 method_22683() { return window; }

    public class_1060 method_1531() { return textureManager; }

    public class_324 method_1505() { return blockColors; }

    public class_1132 method_1576() { return server; }

    public class_642 method_1558() { return serverEntry; }
}
