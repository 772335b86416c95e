// Stand-in for Minecraft's BlockState (class_2680): a block's map colour and fluid.
package net.minecraft;

public class class_2680 {
    public static final class_2680 AIR = new class_2680(0, null);

    private final class_3620 mapColor;
    private final class_3610 fluidState;

    public class_2680(int mapColor, class_3611 fluid) {
        this.mapColor = new class_3620(mapColor);
        this.fluidState = new class_3610(fluid);
    }

    public class_3610 method_26227() { return fluidState; }

    /**
     * Only the AIR constant counts as air here; Minecraft asks the block itself.
     */
    public boolean method_26215() { return this == AIR; }

    public class_3620 method_26205(class_1922 world, class_2338 pos) { return mapColor; }
}
