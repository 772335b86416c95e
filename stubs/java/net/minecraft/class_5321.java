// Stand-in for Minecraft's RegistryKey (class_5321): here only a world's dimension, by its id.
package net.minecraft;

public record class_5321<T>(class_2960 id) {
    /** getValue: the id. */
    public class_2960 method_29177() { return id; }
}
