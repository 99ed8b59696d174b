/*
 * Builds the selectable languages from a string-array resource as Pair(tag, display name) entries;
 * the adapter class itself holds no state.
 */
package app.language;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Locale;

import com.quadalor.R;

public abstract class LanguageAdapter extends ArrayAdapter {

    // language names are shown in the current default locale and sorted by name, after an "auto" entry
    public static ArrayList loadLanguages(Context context) {
        ArrayList pairs = new ArrayList();
        Resources resources = context.getResources();
        String[] iso639 = resources.getStringArray(R.array.languageTags639);
        for (String tag : iso639) {
            Locale locale = new Locale(tag);
            pairs.add(new Pair(tag, locale.getDisplayLanguage()));
        }
        // The list is sorted before the auto entry is added, so auto stays at index 0 whatever its
        // label; for example, German and English sort as English, German.
        pairs.sort(new MixedComparator(0));
        pairs.add(0, new Pair("auto", context.getString(R.string.autolanguage)));
        return pairs;
    }

    protected LanguageAdapter() {
        super(null, 0);
    }
}
