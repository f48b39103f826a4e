// Stand-in for Brigadier's Suggestions: the completions for one place in a command, sorted.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class Suggestions {
    private final List<Suggestion> list;

    /**
     * Every construction drops duplicates and sorts here, while Brigadier's constructor keeps the
     * list as given.
     */
    public Suggestions(List<Suggestion> list) {
        List<Suggestion> sorted = new ArrayList<>(list.stream().distinct().toList());
        sorted.sort(Comparator.comparing(s -> s.text().toLowerCase()));
        this.list = List.copyOf(sorted);
    }

    public List<Suggestion> getList() { return list; }

    public static Suggestions merge(Collection<Suggestions> all) {
        List<Suggestion> out = new ArrayList<>();
        for (Suggestions s : all) out.addAll(s.list);
        return new Suggestions(out);
    }
}
