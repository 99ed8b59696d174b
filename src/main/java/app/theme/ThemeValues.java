package app.theme;

import android.content.Context;

public final class ThemeValues {
  /**
   * Rounds to 5, since the fractional part stays below one half.
   */
  public static final int DEFAULT_ROUNDED = (int) Math.round(5.1000000000000005);

  public final boolean enabled;

  public final int primaryColor;

  public final int secondaryColor;

  public final int tertiaryColor;

  public final float density;

  public ThemeValues(Context context) {
    this.enabled = L0.a_2.G(context.getTheme(), 2130969049, false);
    this.primaryColor = M0.a_2.g(context, 2130969048, 0);
    this.secondaryColor = M0.a_2.g(context, 2130969047, 0);
    this.tertiaryColor = M0.a_2.g(context, 2130968888, 0);
    // Density is read once here; later configuration changes are not reflected.
    this.density = context.getResources().getDisplayMetrics().density;
  }
}
