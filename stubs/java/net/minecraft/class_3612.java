// Stand-in for Minecraft's Fluids (class_3612): only the two waters.
package net.minecraft;

public class class_3612 {
    public static final class_3611 field_15910 = new class_3611();
    public static final class_3611 field_15909 = new class_3611();
}
