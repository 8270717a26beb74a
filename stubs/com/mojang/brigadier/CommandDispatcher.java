// Stand-in for Brigadier (stubs/, see README): parses along the tree, runs the reached node's
// action, and completes partial input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", "", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // Appends even a node whose name repeats; Brigadier's register merges a same-named node
        // into the existing one.
        root.children.add(node);
        return node;
    }

    /** Runs {@code input} (no leading slash). */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int pos = 0;
        while (pos < input.length()) {
            if (node != root) {
                if (input.charAt(pos) != ' ') break;
                pos++;
            }
            CommandNode<S> next = null;
            int length = -1;
            // Takes the first child that matches, with no backtracking; Brigadier tries each
            // relevant child and keeps the best parse.
            for (CommandNode<S> child : node.children) {
                length = child.match(input, pos);
                if (length > 0) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            if (next.literal == null) {
                arguments.put(next.name, next.type.value(input.substring(pos, pos + length)));
            }
            node = next;
            pos += length;
        }
        if (pos < input.length() || node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }

    /** The completions for the last, partial token of {@code input} (no leading slash). */
    public Suggestions complete(String input, S source) throws CommandSyntaxException {
        // Returns Suggestions directly and blocks on each argument's suggestion future with
        // join(), unlike Brigadier's getCompletionSuggestions, which returns a CompletableFuture.
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int pos = 0;
        while (true) {
            int space = input.indexOf(' ', pos);
            CommandNode<S> next = null;
            if (space >= 0) {
                for (CommandNode<S> child : node.children) {
                    int length = child.match(input, pos);
                    if (length > 0 && pos + length == space) {
                        next = child;
                        break;
                    }
                }
            }
            if (next == null) {
                break;
            }
            if (next.literal == null) {
                arguments.put(next.name, next.type.value(input.substring(pos, space)));
            }
            node = next;
            pos = space + 1;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, pos);
        String partial = builder.getRemaining();
        for (CommandNode<S> child : node.children) {
            if (child.literal != null) {
                if (child.literal.startsWith(partial)) builder.suggest(child.literal);
            } else if (child.suggestions != null) {
                child.suggestions.getSuggestions(new CommandContext<>(source, arguments), builder)
                        .join().texts().forEach(builder::suggest);
            }
        }
        return builder.build();
    }
}
