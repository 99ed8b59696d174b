package app.language;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.color.MaterialColors;
import com.quadalor.R;
import com.quadalor.overlay.OverlayGuard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import speech.recorder.AudioFactory;

/**
 * Helpers that every screen and service calls: theme and window set-up, the record mode, haptics,
 * system checks, the crash-report file and the report fields, and the server base URL.
 */
public abstract class AppUtils {

    /** Guards every read, write and delete of the pending crash file. */
    public static final Object fileLock = new Object();

    /** Vendor screens where the user lets the app start in the background; the first one present is offered. */
    private static final String[][] AUTOSTART_SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
    };

    // ---- theme and window

    /** The theme choice of the settings screen: "light", "dark", "cream" or "system". */
    public static String getNightMode(Context context) {
        // A missing preference reads as "system".
        return AudioFactory.getPreferences(context).getString("nightMode", "system");
    }

    /** Applies the light/dark choice to every AppCompat screen; "cream" is a light palette. */
    public static void applyNightMode(Context context) {
        String mode = getNightMode(context);
        // Every value other than "dark" and "system", including "cream" and "light", means night
        // off.
        AppCompatDelegate.setDefaultNightMode("dark".equals(mode) ? AppCompatDelegate.MODE_NIGHT_YES
                : "system".equals(mode) ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** Sets the palette of the theme choice and the colour palette (pref "palette") on an activity; called before its content view is set. */
    public static void applyTheme(Activity activity) {
        // Cream replaces the whole theme, so it has to come before the palette is layered on top.
        if ("cream".equals(getNightMode(activity))) {
            activity.setTheme(R.style.Theme_App_Cream);
        }
        int palette = paletteStyle(activity);
        if (palette != 0) {
            // force true lets the palette's attributes replace those the theme already set.
            activity.getTheme().applyStyle(palette, true);
        }
    }

    /** The overlay of the colour palette the settings screen stored: "blue", "green", "orange"; 0 for the theme's own ("purple"). */
    public static int paletteStyle(Context context) {
        // An unknown stored value gives 0, the theme's own palette.
        String palette = AudioFactory.getPreferences(context).getString("palette", "purple");
        return "blue".equals(palette) ? R.style.ThemeOverlay_App_Palette_Blue
                : "green".equals(palette) ? R.style.ThemeOverlay_App_Palette_Green
                : "orange".equals(palette) ? R.style.ThemeOverlay_App_Palette_Orange : 0;
    }

    /** Lets the content draw behind the status and navigation bars. */
    public static void applyEdgeToEdge(Activity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    }

    /** Pads the activity's content view by the system bars and the keyboard, so nothing hides under them. */
    public static void applySystemInsets(Activity activity) {
        // This must run after the content view is set; a screen without one is left unpadded.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // The insets are consumed, so child views do not pad a second time for the same bars.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /** Identity of the theme choice and the night mode in force; a screen built under another key is rebuilt. */
    public static String themeKey(Context context) {
        // For example, "dark/0/32": the dark choice, the theme's own palette and the night bits
        // UI_MODE_NIGHT_YES. The system's night bits are included, so a "system" screen is rebuilt
        // when the system switches.
        return getNightMode(context) + "/" + paletteStyle(context) + "/" + (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * The app theme and the theme choice on a context that has no AppCompat theme of its own (the keyboard and
     * overlay services).
     */
    public static ContextThemeWrapper createThemedContext(Context context) {
        String mode = getNightMode(context);
        ContextThemeWrapper themed = new ContextThemeWrapper(context,
                "cream".equals(mode) ? R.style.Theme_App_Cream : R.style.Theme_App);
        // "system" leaves the context's own night mode in force.
        if (!"system".equals(mode)) {
            Configuration night = new Configuration();
            // Only the night bits are replaced; the other uiMode bits stay as the context has
            // them.
            night.uiMode = (context.getResources().getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | ("dark".equals(mode) ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
            themed.applyOverrideConfiguration(night);
        }
        // the palette goes on after the configuration override, which must come before the theme is made
        if (paletteStyle(context) != 0) {
            themed.getTheme().applyStyle(paletteStyle(context), true);
        }
        return themed;
    }

    /** The palette of the theme choice: [0] primary (the signal and accent colour), [1] secondary, [2] tertiary. */
    public static int[] themeColors(Context context) {
        // A new themed context is made on every call, so the colours always follow the current
        // choice.
        Context themed = createThemedContext(context);
        return new int[]{
                MaterialColors.getColor(themed, com.google.android.material.R.attr.colorPrimary, 0xFF3F51B5),
                MaterialColors.getColor(themed, com.google.android.material.R.attr.colorSecondary, 0xFF607D8B),
                MaterialColors.getColor(themed, com.google.android.material.R.attr.colorTertiary, 0xFF7D5260)};
    }

    /** Tint for icons drawn on the surface: the given colour if it stands out from the surface, else the text colour. */
    public static int contrastTint(Context context, int color) {
        Context themed = createThemedContext(context);
        int surface = MaterialColors.getColor(themed, com.google.android.material.R.attr.colorSurface, 0xFFFFFFFF);
        // The contrast is measured with the colour made opaque. A ratio below 3:1 against the
        // surface falls back to the on-surface colour.
        return ColorUtils.calculateContrast(ColorUtils.setAlphaComponent(color, 255), surface) >= 3.0
                ? color : MaterialColors.getColor(themed, com.google.android.material.R.attr.colorOnSurface, 0xFF000000);
    }

    /** Width and height of the display in pixels. */
    public static int[] screenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    // ---- dictation

    /** How the mic button records (pref "recordMode"): "hold" (push to talk), "tap" (tap to start and stop) or "auto" (stops on silence). */
    public static String readDictationMode(SharedPreferences prefs) {
        // A missing preference means "hold".
        return prefs.getString("recordMode", "hold");
    }

    /** Hides the soft keyboard of the screen, so the recording state is in view. */
    public static void prepareForRecording(Activity activity) {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) {
            // The decor view's token hides the keyboard of whichever field on the screen holds it.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /** A short double buzz when the microphone stops. */
    public static void notifyRecordingStopped(Context context) {
        // Pattern: no delay, a 20 ms buzz, a 70 ms pause, then a 20 ms buzz.
        buzz(context, new long[]{0, 20, 70, 20});
    }

    /** The haptic feedback {@code feedback} on the view, or the vibration {@code pattern} where the view gives none. */
    public static void vibrate(View view, int feedback, long[] pattern) {
        if (view == null) return;
        // performHapticFeedback returns false when the view gave no feedback, and only then does
        // the vibrator run.
        if (!view.performHapticFeedback(feedback)) {
            buzz(view.getContext(), pattern);
        }
    }

    /** A light tick for a key press. */
    public static void hapticTick(View view) {
        vibrate(view, HapticFeedbackConstants.CLOCK_TICK, new long[]{0, 10});
    }

    /** A firm tick that confirms an action. */
    public static void confirm(View view) {
        vibrate(view, HapticFeedbackConstants.CONFIRM, new long[]{0, 30});
    }

    private static void buzz(Context context, long[] pattern) {
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
            // A repeat index of -1 plays the pattern once. A device without a vibrator gets
            // nothing.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        }
    }

    // ---- system checks

    /** Whether the app's keyboard is in the enabled input-method list. */
    public static boolean isImeEnabled(Context context) {
        InputMethodManager imm = context.getSystemService(InputMethodManager.class);
        if (imm == null) return false;
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            // The match is by package name, so any input method of this app counts.
            if (info.getPackageName().equals(context.getPackageName())) return true;
        }
        return false;
    }

    /** Whether the overlay's accessibility service is in the secure setting of enabled services. */
    public static boolean isAccessibilityGranted(Context context) {
        return OverlayGuard.isAccessibilityServiceEnabled(context);
    }

    /** The vendor's autostart settings screen on this device, or null where there is none. */
    public static ComponentName findAutostartComponent(Context context) {
        for (String[] screen : AUTOSTART_SCREENS) {
            ComponentName component = new ComponentName(screen[0], screen[1]);
            // The first entry in list order whose screen resolves is returned.
            if (context.getPackageManager().resolveActivity(new Intent().setComponent(component), 0) != null) {
                return component;
            }
        }
        return null;
    }

    // ---- crash report and feedback

    /** The report CrashHandler saved, or null when none is pending. */
    public static String readCrashLog(Context context) {
        synchronized (fileLock) {
            File pending = new File(context.getFilesDir(), "pending-crash.json");
            try {
                // A missing file and a failed read both give null.
                return pending.isFile() ? new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8) : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** Deletes the pending crash report. */
    public static void discardCrashReport(Context context) {
        synchronized (fileLock) {
            // The delete result is ignored; a missing file is no error.
            new File(context.getFilesDir(), "pending-crash.json").delete();
        }
    }

    /** The text cut to at most {@code max} characters. */
    public static String truncate(String text, int max) {
        // max counts UTF-16 chars and must not be negative. A text within max comes back
        // unchanged.
        return text.length() <= max ? text : text.substring(0, max);
    }

    /** App and device fields for a report; CrashReportDialogListener merges them into the report's top level. */
    public static JSONObject collectDiagnostics(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        try {
            PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("app_version", app.versionName);
            info.put("app_build", app.getLongVersionCode());
        } catch (Exception ignored) {
            // the app's own package is always there; nothing is added if it is not
        }
        info.put("android", Build.VERSION.RELEASE);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("locale", Locale.getDefault().toLanguageTag());
        return info;
    }

    /** A random id made on first use and kept in the preferences; it tells reports of one install together. */
    public static String getInstallId(Context context) {
        SharedPreferences prefs = AudioFactory.getPreferences(context);
        // The lock keeps two first calls in this process from making two ids. apply makes the new
        // id visible at once to the next caller.
        synchronized (AppUtils.class) {
            String id = prefs.getString("installId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("installId", id).apply();
            }
            return id;
        }
    }

    /** The report time: milliseconds since the epoch. */
    public static long currentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Base URL of the app's server (pref "serverUrl", default the string resource server_url): crash reports,
     * feedback and model downloads add their path to it.
     */
    public static String getServerUrl(Context context) {
        // The string resource is only the fallback when the preference is unset.
        return AudioFactory.getPreferences(context).getString("serverUrl", context.getString(R.string.server_url));
    }
}
