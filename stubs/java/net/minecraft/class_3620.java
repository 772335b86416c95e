// Stand-in for Minecraft's MapColor (class_3620) and MapColor.Brightness (class_6594).
package net.minecraft;

public class class_3620 {
    private final int rgb;

    public class_3620(int rgb) { this.rgb = rgb; }

    /** Opaque ARGB of the colour, each channel times the brightness factor. */
    public int method_15820(class_6594 brightness) {
        int r = (rgb >> 16 & 0xFF) * brightness.factor / 255;
        int g = (rgb >> 8 & 0xFF) * brightness.factor / 255;
        int b = (rgb & 0xFF) * brightness.factor / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    public enum class_6594 {
        field_34760(220);

        final int factor;

        class_6594(int factor) { this.factor = factor; }
    }
}
