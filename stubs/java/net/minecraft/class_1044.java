// Stand-in for Minecraft's AbstractTexture (class_1044): width, height and the uploaded pixels
// that the stand-in DrawContext draws.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    int width, height;
    int[] uploaded;

    /** Releases the uploaded pixels: a closed texture draws nothing. */
    @Override
    public void close() { uploaded = null; }
}
