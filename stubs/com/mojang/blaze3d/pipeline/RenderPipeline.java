// Stand-in for Blaze3D (stubs/, see README): a render pipeline, only a name here.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
