// Stand-in for Minecraft's TextRenderer (class_327): nothing is called on it.
package net.minecraft;

public class class_327 {}
