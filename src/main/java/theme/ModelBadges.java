package theme;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/** Text styling shared by the model views (the wizard's model card, the catalogue rows). */
public final class ModelBadges {
    private ModelBadges() {}

    /** Appends the model's badges ("accurate", "compact", ...): each in bold accent, separated by a muted dot. */
    public static void appendBadges(Context context, SpannableStringBuilder builder, String[] tags, int accent, int muted) {
        for (int i = 0; i < tags.length; i++) {
            if (i > 0) {
                int start = builder.length();
                // A separator goes before every tag but the first: three tags give "a · b · c"; an
                // empty array adds nothing.
                builder.append(" \u00b7 ");
                // The dot gets only the muted colour, not bold, so the tag names stand out.
                builder.setSpan(new ForegroundColorSpan(muted), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            int start = builder.length();
            builder.append(tags[i]);
            // EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on this tag's colour or
            // bold.
            builder.setSpan(new ForegroundColorSpan(accent), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
