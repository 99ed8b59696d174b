/*
 * Fixed table that maps language codes to numeric ids, plus a linear lookup from a code to its id.
 * getLanguages builds the table lazily, in a set order where each id is one more than the one
 * before, and keeps it in a static volatile field. indexOfCode scans any list of these entries for
 * an exact code match. Every caller after the first build shares the same cached list.
 */
package app.language;

import java.util.ArrayList;
import java.util.Iterator;

public final class LanguageEntry {
    /**
     * indexOfCode compares this with equals, so matching is exact and case-sensitive: "EN" does
     * not find "en".
     */
    public final String code;
    /**
     * Stored as long but returned as int by indexOfCode; every id built in getLanguages is well
     * under Integer.MAX_VALUE, so the cast keeps the value.
     */
    public final long languageId;

    public LanguageEntry(long languageId, String code) {
        this.code = code;
        this.languageId = languageId;
    }

    /**
     * Returns the languageId of the first entry whose code equals the argument, not that entry's
     * position in the list; for "de" in the default table that is 50261, and an unknown or null
     * code gives -1. Each element must be a LanguageEntry, or the cast throws.
     */
    public static int indexOfCode(ArrayList languages, String code) {
        Iterator it = languages.iterator();
        while (it.hasNext()) {
            LanguageEntry lang = (LanguageEntry) it.next();
            if (lang.code.equals(code)) {
                return (int) lang.languageId;
            }
        }
        return -1;
    }

    /**
     * Null until the first getLanguages call finishes; volatile, so a thread that reads a non-null
     * value sees a fully filled list.
     */
    public static volatile ArrayList cachedLanguages = null;

    /**
     * Two threads that enter before the field is set can each build their own list; each returns
     * the list it built, and the field keeps the last one written. The returned list is the cached
     * instance itself, so changes made by one caller are seen by later callers.
     */
    public static ArrayList getLanguages() {
        if (cachedLanguages != null) {
            return cachedLanguages;
        } else {
            ArrayList languages = new ArrayList();
            // Ids run consecutively from 50259, so the entry at position i has id 50259 + i; for
            // example, "ko" at position 5 has 50264.
            languages.add(new LanguageEntry(50259L, "en"));
            languages.add(new LanguageEntry(50260L, "zh"));
            languages.add(new LanguageEntry(50261L, "de"));
            languages.add(new LanguageEntry(50262L, "es"));
            languages.add(new LanguageEntry(50263L, "ru"));
            languages.add(new LanguageEntry(50264L, "ko"));
            languages.add(new LanguageEntry(50265L, "fr"));
            languages.add(new LanguageEntry(50266L, "ja"));
            languages.add(new LanguageEntry(50267L, "pt"));
            languages.add(new LanguageEntry(50268L, "tr"));
            languages.add(new LanguageEntry(50269L, "pl"));
            languages.add(new LanguageEntry(50270L, "ca"));
            languages.add(new LanguageEntry(50271L, "nl"));
            languages.add(new LanguageEntry(50272L, "ar"));
            languages.add(new LanguageEntry(50273L, "sv"));
            languages.add(new LanguageEntry(50274L, "it"));
            languages.add(new LanguageEntry(50275L, "id"));
            languages.add(new LanguageEntry(50276L, "hi"));
            languages.add(new LanguageEntry(50277L, "fi"));
            languages.add(new LanguageEntry(50278L, "vi"));
            languages.add(new LanguageEntry(50279L, "he"));
            languages.add(new LanguageEntry(50280L, "uk"));
            languages.add(new LanguageEntry(50281L, "el"));
            languages.add(new LanguageEntry(50282L, "ms"));
            languages.add(new LanguageEntry(50283L, "cs"));
            languages.add(new LanguageEntry(50284L, "ro"));
            languages.add(new LanguageEntry(50285L, "da"));
            languages.add(new LanguageEntry(50286L, "hu"));
            languages.add(new LanguageEntry(50287L, "ta"));
            languages.add(new LanguageEntry(50288L, "no"));
            languages.add(new LanguageEntry(50289L, "th"));
            languages.add(new LanguageEntry(50290L, "ur"));
            languages.add(new LanguageEntry(50291L, "hr"));
            languages.add(new LanguageEntry(50292L, "bg"));
            languages.add(new LanguageEntry(50293L, "lt"));
            languages.add(new LanguageEntry(50294L, "la"));
            languages.add(new LanguageEntry(50295L, "mi"));
            languages.add(new LanguageEntry(50296L, "ml"));
            languages.add(new LanguageEntry(50297L, "cy"));
            languages.add(new LanguageEntry(50298L, "sk"));
            languages.add(new LanguageEntry(50299L, "te"));
            languages.add(new LanguageEntry(50300L, "fa"));
            languages.add(new LanguageEntry(50301L, "lv"));
            languages.add(new LanguageEntry(50302L, "bn"));
            languages.add(new LanguageEntry(50303L, "sr"));
            languages.add(new LanguageEntry(50304L, "az"));
            languages.add(new LanguageEntry(50305L, "sl"));
            languages.add(new LanguageEntry(50306L, "kn"));
            languages.add(new LanguageEntry(50307L, "et"));
            languages.add(new LanguageEntry(50308L, "mk"));
            languages.add(new LanguageEntry(50309L, "br"));
            languages.add(new LanguageEntry(50310L, "eu"));
            languages.add(new LanguageEntry(50311L, "is"));
            languages.add(new LanguageEntry(50312L, "hy"));
            languages.add(new LanguageEntry(50313L, "ne"));
            languages.add(new LanguageEntry(50314L, "mn"));
            languages.add(new LanguageEntry(50315L, "bs"));
            languages.add(new LanguageEntry(50316L, "kk"));
            languages.add(new LanguageEntry(50317L, "sq"));
            languages.add(new LanguageEntry(50318L, "sw"));
            languages.add(new LanguageEntry(50319L, "gl"));
            languages.add(new LanguageEntry(50320L, "mr"));
            languages.add(new LanguageEntry(50321L, "pa"));
            languages.add(new LanguageEntry(50322L, "si"));
            languages.add(new LanguageEntry(50323L, "km"));
            languages.add(new LanguageEntry(50324L, "sn"));
            languages.add(new LanguageEntry(50325L, "yo"));
            languages.add(new LanguageEntry(50326L, "so"));
            languages.add(new LanguageEntry(50327L, "af"));
            languages.add(new LanguageEntry(50328L, "oc"));
            languages.add(new LanguageEntry(50329L, "ka"));
            languages.add(new LanguageEntry(50330L, "be"));
            languages.add(new LanguageEntry(50331L, "tg"));
            languages.add(new LanguageEntry(50332L, "sd"));
            languages.add(new LanguageEntry(50333L, "gu"));
            languages.add(new LanguageEntry(50334L, "am"));
            languages.add(new LanguageEntry(50335L, "yi"));
            languages.add(new LanguageEntry(50336L, "lo"));
            languages.add(new LanguageEntry(50337L, "uz"));
            languages.add(new LanguageEntry(50338L, "fo"));
            languages.add(new LanguageEntry(50339L, "ht"));
            languages.add(new LanguageEntry(50340L, "ps"));
            languages.add(new LanguageEntry(50341L, "tk"));
            languages.add(new LanguageEntry(50342L, "nn"));
            languages.add(new LanguageEntry(50343L, "mt"));
            languages.add(new LanguageEntry(50344L, "sa"));
            languages.add(new LanguageEntry(50345L, "lb"));
            languages.add(new LanguageEntry(50346L, "my"));
            languages.add(new LanguageEntry(50347L, "bo"));
            languages.add(new LanguageEntry(50348L, "tl"));
            languages.add(new LanguageEntry(50349L, "mg"));
            languages.add(new LanguageEntry(50350L, "as"));
            languages.add(new LanguageEntry(50351L, "tt"));
            // "haw" is the only three-letter code, and lookups must use it exactly as written.
            languages.add(new LanguageEntry(50352L, "haw"));
            languages.add(new LanguageEntry(50353L, "ln"));
            languages.add(new LanguageEntry(50354L, "ha"));
            languages.add(new LanguageEntry(50355L, "ba"));
            languages.add(new LanguageEntry(50356L, "jw"));
            // Last of 99 entries, giving the top id 50357 = 50259 + 98.
            languages.add(new LanguageEntry(50357L, "su"));
            // The list is assigned only after the last add, so this volatile write publishes a
            // complete list; moving it earlier would let other threads see missing entries.
            cachedLanguages = languages;
            return languages;
        }
    }
}
