// Stand-in for Minecraft's NativeImage (class_1011): ARGB pixels in memory.
package net.minecraft;

import java.util.Arrays;

public class class_1011 {
    public final int width, height;
    final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    /**
     * An out-of-range x wraps to the next row; Minecraft's NativeImage throws.
     */
    public void method_61941(int x, int y, int argb) { pixels[x + y * width] = argb; }

    public int method_61940(int x, int y) { return pixels[x + y * width]; }

    public void method_4326(int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++) Arrays.fill(pixels, x + row * width, x + w + row * width, argb);
    }
}
