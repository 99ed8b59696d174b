/*
 * Routes three unrelated framework callbacks through one object, and its delegate must have the
 * matching runtime type: a DownloadActivity for permission results, a SettingsActivity for change
 * notices, and a Context for opening SQLite helpers. Each method casts the delegate on entry, so a
 * callback used with the wrong delegate fails with a ClassCastException.
 */
package app.model;


import android.Manifest;
import android.content.Context;
import android.view.View;

import com.quadalor.DownloadActivity;
import com.quadalor.R;
import com.quadalor.SettingsActivity;
import com.quadalor.overlay.OverlayGuard;

import java.util.ArrayList;

import androidx.activity.result.ActivityResultCallback;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;
import com.google.android.material.snackbar.Snackbar;
import kotlin.jvm.internal.Intrinsics;

import app.language.ChangeCallback;

public final class CallbackDispatcher implements ActivityResultCallback, SupportSQLiteOpenHelper.Factory, ChangeCallback {
    public final Object delegate;

    public CallbackDispatcher(Object delegate) {
        this.delegate = delegate;
    }


    /**
     * The granted value is ignored. The asked flag is stored and the checklist is refreshed
     * whatever the answer, then the notification permission is requested next if it is still
     * missing.
     */
    @Override
    public void onActivityResult(Object granted) {
        DownloadActivity downloadActivity = (DownloadActivity) delegate;
        downloadActivity.getAppPreferences().edit()
                .putBoolean("micPermissionAsked", true).apply();
        downloadActivity.updateChecklist();
        if (OverlayGuard.lacksNotificationPermission(downloadActivity)) {
            downloadActivity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onChanged(boolean isInitial) {
        SettingsActivity settingsActivity = (SettingsActivity) delegate;
        // Returns early when the activity or its root view is gone, so the snackbar is never shown
        // on a finishing activity or a detached window.
        if (settingsActivity.isFinishing() || settingsActivity.isDestroyed()) {
            return;
        }
        View root = settingsActivity.findViewById(R.id.settings_root);
        if (root == null || !root.isAttachedToWindow()) {
            return;
        }
        Snackbar.make(root, isInitial ? R.string.model_restore_secure : R.string.model_restore_failed, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        Context context = (Context) delegate;
        SupportSQLiteOpenHelper.Callback callback = configuration.callback;
        Intrinsics.checkNotNullParameter(callback, "callback");
        String str = configuration.name;
        // A null or empty name is rejected because a database in the no-backup directory needs a
        // file name. Only the name and callback are copied from the incoming configuration into
        // the rebuilt one.
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        return new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context).name(str).callback(callback).noBackupDirectory(true).allowDataLossOnRecovery(true).build());
    }

}
