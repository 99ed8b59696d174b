/*
 * Defines the dock actions a user can place in the dock, each with a text token for storage, icon,
 * label and hint resources and a weight, plus helpers that turn a stored comma-separated list into
 * keys and list the keys not yet placed.
 */
package keyboard.dock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/** The optional dock actions; each owns one slot in the dock key ring. */
public enum PhraseEntry {
    ENTER("enter", 2131230895, 2131886587, 2131886295, 12),
    DEL("del", 2131230894, 2131886196, 2131886294, 12),
    COPY("copy", 2131230884, 2131886267, 2131886290, 13),
    PASTE("paste", 2131230912, 2131886305, 2131886296, 13),
    SELECT_ALL("selectAll", 2131230916, 2131886307, 2131886297, 13),
    CUT("cut", 2131230887, 2131886270, 2131886293, 13),
    CURSOR_LEFT("cursorLeft", 2131230885, 2131886268, 2131886291, 12),
    CURSOR_RIGHT("cursorRight", 2131230886, 2131886269, 2131886292, 12),
    SPACE("space", 2131230919, 2131886308, 2131886298, 12),
    LANGUAGE("language", 2131230899, 2131886283, 2131886283, 12),
    MODEL("model", 2131230906, 2131886284, 2131886284, 12),
    /** Offered by availableKeys only when withTranslate is set. */
    TRANSLATE("translate", 2131230922, 2131886285, 2131886285, 12);

    /**
     * Token matched by parseKeys, case-sensitively and after trimming; it differs from the
     * constant's identifier.
     */
    public final String name;
    public final int iconRes;
    public final int labelRes;
    public final int hintRes;
    public final int weight;

    /**
     * Key order used when nothing is stored.
     */
    public static final List defaultKeys = Collections.unmodifiableList(Arrays.asList(
            PhraseEntry.LANGUAGE, PhraseEntry.ENTER,
            PhraseEntry.MODEL, PhraseEntry.DEL,
            PhraseEntry.COPY, PhraseEntry.CURSOR_LEFT,
            PhraseEntry.PASTE, PhraseEntry.CURSOR_RIGHT));

    PhraseEntry(String name, int iconRes, int labelRes, int hintRes, int weight) {
        this.name = name;
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.hintRes = hintRes;
        this.weight = weight;
    }

    /**
     * Keeps declaration order; with defaultKeys excluded and withTranslate false it returns
     * SELECT_ALL, CUT, SPACE.
     */
    public static ArrayList missing(List excluded, boolean withTranslate) {
        ArrayList result = new ArrayList();
        for (PhraseEntry key : values()) {
            if (!excluded.contains(key) && (key != TRANSLATE || withTranslate)) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Unknown tokens are dropped and repeats keep their first position, so "del, copy,foo,del"
     * gives DEL, COPY; an empty string gives an empty list, unlike null.
     */
    public static ArrayList parseKeys(String csv) {
        if (csv == null) {
            // Copied so callers can edit the result without touching the unmodifiable defaults.
            return new ArrayList(defaultKeys);
        }
        LinkedHashSet result = new LinkedHashSet();
        for (String name : csv.split(",")) {
            String name2 = name.trim();
            PhraseEntry found = null;
            for (PhraseEntry key : values()) {
                if (key.name.equals(name2)) {
                    found = key;
                    break;
                }
            }
            if (found != null) {
                result.add(found);
            }
        }
        return new ArrayList(result);
    }
}
