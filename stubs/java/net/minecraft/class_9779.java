// Stand-in for Minecraft's RenderTickCounter (class_9779): nothing is called on it.
package net.minecraft;

public class class_9779 {}
