/*
 * Watches for boot and app-update broadcasts and re-evaluates a status notification that warns
 * when the bubble preference is on but the accessibility service is not enabled, tapping it opens
 * the accessibility settings. The bubble decision rests on two preferences, "overlayBubble" and
 * "overlayGrantPending", read through AudioFactory.getPreferences, and on the secure setting
 * listing enabled accessibility services. requestOverlayAccess shows a grant dialog or proceeds at
 * once. resumeOverlayAfterGrant later turns the bubble on when a pending request finds the service
 * enabled.
 */
package com.quadalor.overlay;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.ContextCompat;

import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.quadalor.R;

import app.dictation.overlay.DictationTask;
import app.listeners.MainThreadTask;
import app.listeners.DialogActionListener;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.TimeUnit;

import speech.recorder.AudioFactory;

/**
 * Keeps the overlay's status in step with the accessibility service.
 *
 * <p>Re-posts or clears the status notification on boot and after an update, reports whether the
 * accessibility service is enabled, and turns the bubble on once a pending grant has landed.
 */
public final class OverlayGuard extends BroadcastReceiver {

    public static final int NONE = 0;

    @Override public final void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, which fails both equality checks below and returns
        // without touching the notification.
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        updateStatusNotification(context);
    }

    public static void updateStatusNotification(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = AudioFactory.getPreferences(appContext);
        boolean wantOverlay = prefs.getBoolean("overlayBubble", false);
        boolean accessibilityOn = isAccessibilityServiceEnabled(appContext);

        if (!wantOverlay || accessibilityOn) {
            /* Bubble not wanted, or the service is on: no warning needed. */
            NotificationManagerCompat sender = NotificationManagerCompat.from(appContext.getApplicationContext());
            // Cancels with a null tag and id 9101, matching the untagged notify below; a different
            // tag or id would leave the warning posted.
            sender.cancel(null, 9101);
            return;
        }
        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        if (manager == null)
            return;
        // The channel is created only when absent; once it exists the system keeps its importance,
        // so IMPORTANCE_HIGH takes effect only on first creation.
        if (manager.getNotificationChannel("service_status") == null) {
            NotificationChannel channel=new NotificationChannel("service_status", appContext.getString(R.string.overlay_status_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(appContext.getString(R.string.overlay_status_channel_desc));
            manager.createNotificationChannel(channel);
        }
        // FLAG_NEW_TASK is needed because the application context is not an activity; request code
        // 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(appContext, 0, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat sender = NotificationManagerCompat.from(appContext);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "service_status");
        builder.setSmallIcon(R.drawable.mic);
        builder.setContentTitle(appContext.getString(R.string.overlay_status_title));
        builder.setContentText(appContext.getString(R.string.overlay_status_body));
        NotificationCompat.BigTextStyle expandedTextStyle=new NotificationCompat.BigTextStyle();
        expandedTextStyle.bigText(appContext.getString(R.string.overlay_status_body));
        builder.setStyle(expandedTextStyle);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // "err" is the value of NotificationCompat.CATEGORY_ERROR.
        builder.setCategory("err");
        builder.setAutoCancel(true);
        // Three days is 259,200,000 ms, after which the system removes the notification; it
        // returns only when this method runs again and the condition still holds.
        builder.setTimeoutAfter(TimeUnit.DAYS.toMillis(3L));
        builder.setContentIntent(intent);
        sender.notify(9101, builder.build());
    }

    /**
     * Once the accessibility service has been switched on after a request, clears the pending flag,
     * turns the bubble preference on and refreshes a running overlay service.
     *
     * <p>Leaves the pending flag set while the service is not yet enabled.
     */
    public static void resumeOverlayAfterGrant(AppCompatActivity activity) {
        Context appContext = activity.getApplicationContext();
        SharedPreferences prefs = AudioFactory.getPreferences(appContext);
        // Without an outstanding request nothing changes, even if the service happens to be
        // enabled.
        if (!prefs.getBoolean("overlayGrantPending", false))
            return;
        if (!isAccessibilityServiceEnabled(appContext))
            return;

        // Both keys change in one editor, so readers see the flag cleared and the bubble on
        // together.
        prefs.edit().remove("overlayGrantPending").putBoolean("overlayBubble", true).apply();
        DictationOverlayService running = DictationOverlayService.instance;
        if (running != null)
            running.refreshOverlay();
    }

    /** Reads the list of enabled accessibility services from the secure setting. */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String enabled = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // flattenToString yields the "package/class" form that the secure setting stores.
        String ourService = new ComponentName(context, DictationOverlayService.class).flattenToString();
        // A null or empty setting means no services are enabled.
        if (enabled == null || enabled.isEmpty())
            return false;

        // The setting is colon-separated; for example "a/.X:b/.Y" splits into two entries, each
        // trimmed and compared case-insensitively.
        String[] services=enabled.split(":");
        boolean result=false;
        for (String v : services) {
            if (v.trim().equalsIgnoreCase(ourService)) {
                result = true;
                break;
            }
        }
        return result;
    }

    // ── Runtime prompts ───────────────────────────────────────────────────────

    public static boolean lacksNotificationPermission(Context context) {
        // Below API 33, posting notifications needs no runtime permission, so nothing is lacking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return false;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the system has the accessibility settings screen, where the user turns the bubble's service on; the
     * bubble cannot be had without it.
     */
    public static boolean canOpenAccessibilitySettings(Activity activity) {
        // resolveActivity returns null when no installed activity handles the settings intent.
        return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).resolveActivity(activity.getPackageManager()) != null;
    }

    /** Asks for the accessibility service only. */
    public static void requestOverlayAccess(Activity activity) {
        if (!canOpenAccessibilitySettings(activity)) {
            Toast.makeText(activity, R.string.overlay_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // The enabled state is captured once here and handed to the task, so it reflects the
        // moment of the request.
        boolean accessibility = isAccessibilityServiceEnabled(activity);
        DictationTask check = new DictationTask(activity, accessibility, 0);
        MainThreadTask proceed = new MainThreadTask(activity, 5, check);

        // Already enabled: the task runs immediately and no dialog is shown.
        if (accessibility) {
            proceed.run();
            return;
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
        dialog.setTitle(R.string.overlay_grant_title);
        dialog.setMessage(R.string.overlay_grant_message);
        // The positive button runs the same task that the enabled path runs directly.
        dialog.setPositiveButton(R.string.overlay_grant_open, new DialogActionListener(2,proceed));
        // A null listener makes cancel simply dismiss the dialog, leaving the preferences
        // unchanged.
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }
}
