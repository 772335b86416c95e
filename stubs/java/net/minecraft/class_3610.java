// Stand-in for Minecraft's FluidState (class_3610); a null fluid is the empty state.
package net.minecraft;

public class class_3610 {
    private final class_3611 fluid;

    public class_3610(class_3611 fluid) { this.fluid = fluid; }

    public boolean method_39360(class_3611 other) { return fluid == other; }

    public boolean method_15769() { return fluid == null; }
}
