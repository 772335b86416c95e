// Stand-in for Minecraft's Screen (class_437).
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_437 {
    public int field_22789, field_22790;
    protected class_327 field_22793;
    protected class_310 field_22787;

    public class_437(class_2561 title) {}

    protected void method_25426() {}

    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {}

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) { return false; }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    /** keyPressed: Escape closes. */
    public boolean method_25404(class_11908 input) {
        // Escape closes here even when method_25421 returns false, unlike Minecraft's Screen,
        // which checks it first.
        if (input.comp_4795() != GLFW.GLFW_KEY_ESCAPE) return false;
        method_25419();
        return true;
    }

    public void method_25419() { field_22787.method_1507(null); }

    public boolean method_25421() { return true; }
}
