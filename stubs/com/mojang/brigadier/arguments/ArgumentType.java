// Stand-in for Brigadier (stubs/, see README): how an argument takes its text.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** The length of the argument at {@code start} of {@code input}, or -1 if none is there. */
    int read(String input, int start);

    T value(String text);
}
