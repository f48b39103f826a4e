// Stand-in for Brigadier's Suggestion: one completion: the text that replaces the input from `start` on.
package com.mojang.brigadier.suggestion;

/**
 * Brigadier's Suggestion holds a StringRange, not a start.
 */
public record Suggestion(int start, String text) {
}
