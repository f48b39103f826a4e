// Stand-in for Brigadier's CommandDispatcher: the command tree. parse() walks the text through the tree
// (fixed words first, then arguments read by their types; a node the source may not use is not there),
// keeping the branch that reads the most; execute() runs the command of the node the text ends on, or
// throws a CommandSyntaxException: the argument's own error, "Unknown or incomplete command" or
// "Incorrect argument for command", with the place. getCompletionSuggestions() lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }


    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContext<S> context = parse.getContext();
        if (reader.canRead()) {
            // Throws the kept error; Brigadier does so only when exactly one child failed.
            if (parse.getError() != null) throw parse.getError();
            throw reader.error(context.hasNodes() ? "Incorrect argument for command" : "Unknown or incomplete command");
        }
        if (context.getCommand() == null) throw reader.error("Unknown or incomplete command");
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parse(root, new StringReader(input), new CommandContext<>(source, Map.of(), List.of(), null));
    }

    private ParseResults<S> parse(CommandNode<S> node, StringReader reader, CommandContext<S> context) {
        ParseResults<S> best = null;
        CommandSyntaxException error = null;
        // Tries every child, literals first; Brigadier tries only the literal matching the next
        // word, else the arguments.
        List<CommandNode<S>> children = new ArrayList<>();
        node.getChildren().stream().filter(c -> c instanceof LiteralCommandNode).forEach(children::add);
        node.getChildren().stream().filter(c -> !(c instanceof LiteralCommandNode)).forEach(children::add);
        for (CommandNode<S> child : children) {
            if (!child.canUse(context.getSource())) continue;
            StringReader r = new StringReader(reader);
            CommandContext<S> c = context.copy();
            try {
                child.parse(r, c);
                if (r.canRead() && r.peek() != ' ') {
                    throw r.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode) && (error == null || e.getCursor() > error.getCursor())) error = e;
                continue;
            }
            if (r.getCursor() == reader.getCursor()) continue;
            ParseResults<S> result;
            if (r.canRead()) {
                r.skip();
                result = parse(child, r, c);
            } else {
                result = new ParseResults<>(c, r, null);
            }
            if (best == null || better(result, best)) best = result;
        }
        return best != null ? best : new ParseResults<>(context, reader, error);
    }

    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        boolean aDone = !a.getReader().canRead(), bDone = !b.getReader().canRead();
        if (aDone != bDone) return aDone;
        return !aDone && a.getReader().getCursor() > b.getReader().getCursor();
    }

    /** Completions for the word at the end of the parsed text, from the children of the node before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        // Completes from the last space, not from where parsing stopped as in Brigadier.
        int start = input.lastIndexOf(' ') + 1;
        ParseResults<S> before = parse(input.substring(0, start), parse.getContext().getSource());
        if (before.getReader().canRead()) return new SuggestionsBuilder(input, start).buildFuture();
        List<CommandNode<S>> nodes = before.getContext().getNodes();
        CommandNode<S> node = nodes.isEmpty() ? root : nodes.get(nodes.size() - 1);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(parse.getContext().getSource())) continue;
            try {
                all.add(child.listSuggestions(before.getContext(), new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // no completions from this child
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
