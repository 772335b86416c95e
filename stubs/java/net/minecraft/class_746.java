// Stand-in for Minecraft's ClientPlayerEntity (class_746): position and yaw set by the launcher.
package net.minecraft;

public class class_746 {
    public double x, z;
    public float yaw;

    public double method_23317() { return x; }

    public double method_23321() { return z; }

    public float method_36454() { return yaw; }

    public class_1923 method_31476() {
        return new class_1923((int) Math.floor(x / 16), (int) Math.floor(z / 16));
    }
}
