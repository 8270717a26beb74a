// Stand-in for Blaze3D (stubs/, see README).
package com.mojang.blaze3d.platform.cursor;

public final class CursorTypes {
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");
    public static final CursorType IBEAM = new CursorType("ibeam");
    public static final CursorType NOT_ALLOWED = new CursorType("not_allowed");

    private CursorTypes() {
    }
}
