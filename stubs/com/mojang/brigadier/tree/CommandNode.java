// Stand-in for Brigadier (stubs/, see README): a literal or argument node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

public final class CommandNode<S> {
    /** The literal text, or null for an argument. */
    public final String literal;
    public final String name;
    public final ArgumentType<?> type;
    public final SuggestionProvider<S> suggestions;
    public final Command<S> command;
    public final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String literal, String name, ArgumentType<?> type, SuggestionProvider<S> suggestions,
                       Command<S> command) {
        this.literal = literal;
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
        this.command = command;
    }

    /** How much of {@code input} from {@code start} this node takes, or -1. */
    public int match(String input, int start) {
        if (literal == null) {
            return type.read(input, start);
        }
        int end = start + literal.length();
        return input.startsWith(literal, start) && (end == input.length() || input.charAt(end) == ' ')
                ? literal.length() : -1;
    }
}
