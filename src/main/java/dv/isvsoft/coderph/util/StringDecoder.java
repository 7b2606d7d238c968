/*
 * Maps each id to its decimal text, so equal ids always give equal strings for every caller.
 */
package dv.isvsoft.coderph.util;

/**
 * Stand-in for the app's hidden strings, not a decoder: each id gives a stable placeholder made
 * from the id alone, its decimal text. Callers that must meet a string pass the same id.
 */
public final class StringDecoder {
    public static String decode(long id) {
        return String.valueOf(id);
    }
}
