package speech.recorder;

import java.util.ArrayList;

/** Joins and cleans dictated text. */
public final class TextSplitter {
    private TextSplitter() {}

    /**
     * Whether a space must go between the text before and the next piece so that words do not run together: both are
     * non-empty, the text before does not end in whitespace or an opening bracket, and the next piece does not start
     * with whitespace or closing punctuation.
     */
    public static boolean needsSpace(CharSequence before, String next) {
        if (before == null || before.length() == 0 || next == null || next.isEmpty()) {
            return false;
        }
        char last = before.charAt(before.length() - 1);
        char first = next.charAt(0);
        // E.g. "Hello" and "world" need a space; "Hello" and ", world" do not, nor "(" and "note".
        return !Character.isWhitespace(last) && "([{\"«".indexOf(last) < 0
                && !Character.isWhitespace(first) && ".,!?;:)]}…»%".indexOf(first) < 0;
    }

    /** Trims the text and collapses each run of whitespace to one space. */
    public static String normalize(String text) {
        // Null becomes "", so callers never get null; tabs and line breaks inside also become
        // single spaces.
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    /** Whether the text, trailing whitespace aside, ends a sentence. */
    public static boolean endsSentence(CharSequence text) {
        // Scans back past trailing whitespace, so "Done.  " counts as ending a sentence.
        int i = text.length() - 1;
        while (i >= 0 && Character.isWhitespace(text.charAt(i))) {
            i--;
        }
        // An empty or all-whitespace text ends no sentence.
        return i >= 0 && ".!?…".indexOf(text.charAt(i)) >= 0;
    }

    /** The non-empty pieces of a list typed with commas, semicolons or line breaks between them, trimmed. */
    public static String[] split(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // text must not be null. E.g. "a, b;;\n c" gives [a, b, c]; the empty pieces between
        // repeated separators are dropped.
        for (String part : text.split("[,;\\n]")) {
            String trimmed = normalize(part);
            if (!trimmed.isEmpty()) {
                parts.add(trimmed);
            }
        }
        return parts.toArray(new String[0]);
    }
}
