// Stand-in for Blaze3D (stubs/, see README): a mouse cursor shape.
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {
}
