/*
 * Parses a small boolean expression language over declared parameters into a tree of lambda-backed
 * nodes, and evaluates that tree against a Values reader. The Parser constructor tokenizes the
 * whole source first. parse then runs recursive descent from or() through and(), not() and
 * compare() down to value(), and each level builds truth or number nodes with bool and number.
 * Types are checked while parsing: logical operators demand truth operands and comparisons demand
 * numeric ones. Trigger names met in value() collect in the parser's ordered set, which parse
 * wraps unmodifiable into the result.
 */
package com.zalletor.core.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * A parsed boolean expression over declared parameters. A condition collects
 * the {@linkplain ParamType#TRIGGER triggers} it mentions.
 */
public final class Condition {

    /** Reads parameter values during evaluation. */
    public interface Values {
        boolean truth(String parameter);
        double number(String parameter);
    }

    /**
     * The text exactly as given, kept only so toString can return it.
     */
    private final String source;
    private final Node root;
    private final Set<String> triggers;

    private Condition(String source, Node root, Set<String> triggers) {
        this.source = source;
        this.root = root;
        this.triggers = triggers;
    }

    /** Whether the condition holds for the given parameter values. */
    public boolean test(Values values) {
        // parse rejects a numeric root, so truth on the root cannot reach the
        // IllegalStateException branch of a number node.
        return root.truth(values);
    }

    /** The trigger parameters it mentions, in the order met. */
    public Set<String> triggers() {
        // This is the unmodifiable view built in parse, so callers cannot add to it.
        return triggers;
    }

    @Override
    public String toString() {
        return source;
    }

    /**
     * Parse a condition against the declared parameters. {@code parameters}
     * supplies each name's type; the bare name of a parameter reads it.
     * @throws IllegalArgumentException on a parse error or an undeclared name
     */
    public static Condition parse(String source, Map<String, ParamType> parameters) {
        // Constructing the parser tokenizes at once, so a stray character such as '@' throws
        // before any grammar rule runs.
        Parser p = new Parser(source, parameters);
        Node root = p.or();
        // Catches leftover tokens: "a b" parses a, leaves b unread, and throws here.
        p.expectEnd();
        // The grammar lets value() return a number, so a bare "3" or a FLOAT name parses without
        // error and is rejected only at this point. An empty source never reaches this check,
        // because next() throws "ends too soon" first.
        if (root.isNumber()) {
            throw new IllegalArgumentException(
                    "\"" + source + "\" is a number, not a condition");
        }
        return new Condition(source, root, Collections.unmodifiableSet(p.triggers));
    }

    // ---- AST ----

    /**
     * A node evaluates either to a number or to a truth value; the parser
     * keeps the two apart, so an ill-typed condition never parses.
     */
    private interface Node {
        boolean isNumber();

        double number(Values values);

        boolean truth(Values values);
    }

    private static final class Parser {
        private final String src;
        private final Map<String, ParamType> params;
        private final List<String> tokens = new ArrayList<>();
        private int at = 0;
        /**
         * Filled by value() as trigger names are met; the linked set keeps first-met order and
         * drops repeats.
         */
        final Set<String> triggers = new LinkedHashSet<>();

        Parser(String src, Map<String, ParamType> params) {
            this.src = src;
            this.params = params;
            tokenize();
        }

        // ---- lexer ----

        private void tokenize() {
            int i = 0;
            while (i < src.length()) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < src.length()
                            && (Character.isLetterOrDigit(src.charAt(j)) || src.charAt(j) == '_')) j++;
                    tokens.add(src.substring(i, j));
                    i = j;
                } else if (Character.isDigit(c) || c == '.'
                        || (c == '-' && i + 1 < src.length()
                            && (Character.isDigit(src.charAt(i + 1)) || src.charAt(i + 1) == '.')
                            && startsOperand())) {
                    // Scans digits and dots only, so "1.2.3" becomes one token that parseDouble
                    // later rejects, and "1e5" splits into "1" and "e5". A leading '-' is kept as
                    // part of the token.
                    int j = i + 1;
                    while (j < src.length()
                            && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.')) j++;
                    tokens.add(src.substring(i, j));
                    i = j;
                } else {
                    // Two-character operators are tried first, so "<=" is not split into "<" and
                    // "="; a lone "=", "&" or "|" falls through to the error.
                    String two = i + 1 < src.length() ? src.substring(i, i + 2) : "";
                    if (List.of("&&", "||", "<=", ">=", "==", "!=").contains(two)) {
                        tokens.add(two);
                        i += 2;
                    } else if ("()<>!".indexOf(c) >= 0) {
                        tokens.add(String.valueOf(c));
                        i++;
                    } else {
                        throw new IllegalArgumentException(
                                "unexpected '" + c + "' in \"" + src + "\"");
                    }
                }
            }
        }

        /** A '-' begins a negative number only where an operand is expected. */
        private boolean startsOperand() {
            // With "x > -1" the last token is ">", so -1 lexes as one number; with "a-1" the last
            // token is "a", so '-' is not a number start, and since it is not in "()<>!" it
            // throws.
            if (tokens.isEmpty()) return true;
            String last = tokens.get(tokens.size() - 1);
            return List.of("(", "!", "&&", "||", "<", "<=", ">", ">=", "==", "!=")
                    .contains(last);
        }

        private String peek() {
            return at < tokens.size() ? tokens.get(at) : null;
        }

        private String next() {
            if (at >= tokens.size()) {
                throw new IllegalArgumentException(
                        "\"" + src + "\" ends too soon");
            }
            return tokens.get(at++);
        }

        void expectEnd() {
            if (at < tokens.size()) {
                throw new IllegalArgumentException(
                        "unexpected \"" + tokens.get(at) + "\" in \"" + src + "\"");
            }
        }

        // ---- grammar: or > and > not > compare > value ----

        Node or() {
            // Folds left, so "a || b || c" becomes (a || b) || c; Java's || short-circuits, so b
            // is not read when a holds.
            Node left = and();
            while ("||".equals(peek())) {
                next();
                Node a = truthOf(left), b = truthOf(and());
                left = bool(v -> a.truth(v) || b.truth(v));
            }
            return left;
        }

        Node and() {
            // Each operand of or() is an and(), which is why && binds tighter than ||.
            Node left = not();
            while ("&&".equals(peek())) {
                next();
                Node a = truthOf(left), b = truthOf(not());
                left = bool(v -> a.truth(v) && b.truth(v));
            }
            return left;
        }

        Node not() {
            if ("!".equals(peek())) {
                next();
                // Recursing into not() lets "!!a" nest; its operand bottoms out in compare(), so
                // "!x > 0" negates the whole comparison.
                Node inner = truthOf(not());
                return bool(v -> !inner.truth(v));
            }
            return compare();
        }

        Node compare() {
            // Only one operator is consumed, so in "a < b < c" the second "<" is left over and
            // fails later.
            Node left = value();
            String op = peek();
            if (op != null && List.of("<", "<=", ">", ">=", "==", "!=").contains(op)) {
                next();
                Node right = value();
                if (!left.isNumber() || !right.isNumber()) {
                    throw new IllegalArgumentException(
                            "\"" + op + "\" compares numbers, in \"" + src + "\"");
                }
                Node a = left, b = right;
                return bool(switch (op) {
                    case "<"  -> v -> a.number(v) <  b.number(v);
                    case "<=" -> v -> a.number(v) <= b.number(v);
                    case ">"  -> v -> a.number(v) >  b.number(v);
                    case ">=" -> v -> a.number(v) >= b.number(v);
                    // Double comparison is exact, and a NaN read makes == false and != true.
                    case "==" -> v -> a.number(v) == b.number(v);
                    default   -> v -> a.number(v) != b.number(v);
                });
            }
            return left;
        }

        Node value() {
            String t = next();
            if ("(".equals(t)) {
                // Parentheses restart at or(), so a full expression, even a bare number, may sit
                // inside; "(speed) > 0" is accepted.
                Node inner = or();
                if (!")".equals(next())) {
                    throw new IllegalArgumentException(
                            "a \"(\" is not closed in \"" + src + "\"");
                }
                return inner;
            }
            if ("true".equals(t) || "false".equals(t)) {
                boolean b = "true".equals(t);
                return bool(v -> b);
            }
            // A '-' can begin a token only when the lexer joined it to a number, so every token
            // starting with '-' is numeric here.
            if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.' || t.charAt(0) == '-') {
                double d;
                try {
                    d = Double.parseDouble(t);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(
                            "\"" + t + "\" is not a number, in \"" + src + "\"");
                }
                return number(v -> d);
            }
            if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                ParamType type = params.get(t);
                if (type == null) {
                    throw new IllegalArgumentException(
                            "no parameter \"" + t + "\", in \"" + src + "\"");
                }
                // Only FLOAT reads as a number; every other declared type, including TRIGGER, is
                // read through truth.
                if (type == ParamType.FLOAT) {
                    return number(v -> v.number(t));
                }
                if (type == ParamType.TRIGGER) {
                    triggers.add(t);
                }
                return bool(v -> v.truth(t));
            }
            throw new IllegalArgumentException("unexpected \"" + t + "\" in \"" + src + "\"");
        }

        /**
         * Rejects a numeric operand of !, && or || at parse time, so evaluation never calls truth
         * on a number node.
         */
        private Node truthOf(Node n) {
            if (n.isNumber()) {
                throw new IllegalArgumentException(
                        "a number is used as a condition in \"" + src
                        + "\"; compare it, as in speed > 0");
            }
            return n;
        }

        /**
         * Each node answers only its own kind and throws IllegalStateException for the other
         * accessor; the parser's checks keep that call from happening.
         */
        private static Node bool(Predicate<Values> f) {
            return new Node() {
                @Override public boolean isNumber() { return false; }
                @Override public double number(Values v) { throw new IllegalStateException(); }
                @Override public boolean truth(Values v) { return f.test(v); }
            };
        }

        private static Node number(ToDoubleFunction<Values> f) {
            return new Node() {
                @Override public boolean isNumber() { return true; }
                @Override public double number(Values v) { return f.applyAsDouble(v); }
                @Override public boolean truth(Values v) { throw new IllegalStateException(); }
            };
        }
    }
}
