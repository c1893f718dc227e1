package org.telegram.messenger;

public abstract class Substrings {
    /** Appends text from start on to the builder and returns the whole. */
    public static String appendSubstring(int start, String text, StringBuilder builder) {
        return builder.append(text, start, text.length()).toString();
    }
}
