// Stand-in for Brigadier (stubs/, see README): one word, or the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public int read(String input, int start) {
        // Here word() runs to the next space; Brigadier's unquoted word stops at any character
        // outside A-Za-z0-9_-.+
        int end = greedy ? input.length() : input.indexOf(' ', start);
        end = end < 0 ? input.length() : end;
        return end > start ? end - start : -1;
    }

    @Override
    public String value(String text) {
        return text;
    }
}
