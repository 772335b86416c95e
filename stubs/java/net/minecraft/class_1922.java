// Stand-in for Minecraft's BlockView (class_1922): what a chunk is passed as.
package net.minecraft;

public interface class_1922 {}
