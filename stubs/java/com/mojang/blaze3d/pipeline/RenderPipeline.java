// Stand-in for Blaze3D's RenderPipeline: only passed along.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {}
