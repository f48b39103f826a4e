// Stand-in for Brigadier's CommandContext: one parsed command: its source, the nodes it went
// through, the arguments' values by name, and the command to run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final List<CommandNode<S>> nodes;
    private Command<S> command;

    public CommandContext(S source, Map<String, Object> arguments, List<CommandNode<S>> nodes, Command<S> command) {
        this.source = source;
        this.arguments = new LinkedHashMap<>(arguments);
        this.nodes = new ArrayList<>(nodes);
        this.command = command;
    }

    public CommandContext<S> copy() { return new CommandContext<>(source, arguments, nodes, command); }

    public S getSource() { return source; }

    public Command<S> getCommand() { return command; }

    public List<CommandNode<S>> getNodes() { return nodes; }

    public boolean hasNodes() { return !nodes.isEmpty(); }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Only int, float, double and boolean are mapped to their wrappers in this stub, so
        // getArgument(name, long.class) fails here, while Brigadier maps every primitive.
        Class<?> boxed = type == int.class ? Integer.class : type == float.class ? Float.class
                : type == double.class ? Double.class : type == boolean.class ? Boolean.class : type;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
        }
        @SuppressWarnings("unchecked") V v = (V) value;
        return v;
    }

    /** Parsing: one more node passed, with its argument value when it has one. */
    public void withNode(CommandNode<S> node, String argument, Object value) {
        // Unlike Brigadier, whose contexts come finished from a separate builder, this stub's
        // context changes as parsing passes each node.
        nodes.add(node);
        if (argument != null) arguments.put(argument, value);
        command = node.getCommand();
    }
}
