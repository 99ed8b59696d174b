/*
 * Reads theme attributes and screen density from an Android context once, at construction, into
 * immutable fields.
 */
package app.theme;

import android.content.Context;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public final class ThemeValues {
  /**
   * Rounds 5.1 down, giving 5.
   */
  public static final int DEFAULT_ROUNDED = (int) Math.round(5.1000000000000005);

  public final boolean enabled;

  public final int primaryColor;

  public final int secondaryColor;

  public final int tertiaryColor;

  public final float density;

  public ThemeValues(Context context) {
    // Falls back to false if the theme does not define the attribute; the three color lookups
    // below fall back to 0 the same way.
    this.enabled = MaterialAttributes.resolveBoolean(context, 2130969049, false);
    this.primaryColor = MaterialColors.getColor(context, 2130969048, 0);
    this.secondaryColor = MaterialColors.getColor(context, 2130969047, 0);
    this.tertiaryColor = MaterialColors.getColor(context, 2130968888, 0);
    // Display scale factor for converting dp to pixels.
    this.density = context.getResources().getDisplayMetrics().density;
  }
}
