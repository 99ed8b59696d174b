package app.model;

import P.m0_2;
import P.r0_2;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.quadalor.DownloadActivity;
import com.quadalor.R;
import com.quadalor.SettingsActivity;
import com.quadalor.overlay.OverlayGuard;

import java.util.ArrayList;

/**
 * One class for several callback interfaces; each method casts delegate to the type that interface
 * needs.
 */
public final class CallbackDispatcher implements P.o_2, f1.b_2, m0.a_2, androidx.activity.result.b_2, H1.b_2 {
    public final Object delegate;

    public CallbackDispatcher(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public void a() {
        p1.u_2 instance = (p1.u_2) delegate;
        y1.a_2.M(instance.j, instance.j.getContentDescription());
    }

    @Override
    public void b(Object granted) {
        DownloadActivity downloadActivity = (DownloadActivity) delegate;
        // The flag is saved before the checklist refresh, so the refreshed view reflects that the
        // question was asked.
        downloadActivity.getAppPreferences().edit()
                .putBoolean("micPermissionAsked", true).apply();
        downloadActivity.updateChecklist();
        // After the microphone answer, notification permission is requested next if still lacking.
        if (OverlayGuard.lacksNotificationPermission(downloadActivity)) {
            downloadActivity.settingsLauncher.H(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    public void c(boolean isInitial) {
        SettingsActivity settingsActivity = (SettingsActivity) delegate;
        // Skipped when the screen is closing or the root view is detached, where a snackbar can't
        // be shown.
        if (settingsActivity.isFinishing() || settingsActivity.isDestroyed()) {
            return;
        }
        View root = settingsActivity.findViewById(R.id.settings_root);
        if (root == null || !root.isAttachedToWindow()) {
            return;
        }
        o1.i.f(root, isInitial ? R.string.model_restore_secure : R.string.model_restore_failed).g();
    }

    @Override
    public m0.b_2 e(f1.a_2 configuration) {
        Context context = (Context) delegate;
        F.d callback = (F.d) configuration.e;
        U1.i.e(callback, "callback");
        String str = (String) configuration.d;
        // An empty or missing database name is rejected before the helper is built.
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        return new n0.h(context, str, callback, true, true);
    }

    @Override
    public r0_2 o(View view, r0_2 windowInsets) {
        S.d insetsState = (S.d) delegate;
        m0_2 insetsImpl = windowInsets.a;
        G.b_2 insets = G.b_2.b(insetsImpl.f(519), insetsImpl.f(64));
        G.b_2 insetsIgnoringVisibility = G.b_2.b(insetsImpl.g(519), insetsImpl.g(64));
        // Callbacks run only when either inset value has changed.
        if (!insets.equals(insetsState.c) || !insetsIgnoringVisibility.equals(insetsState.d)) {
            insetsState.c = insets;
            insetsState.d = insetsIgnoringVisibility;
            ArrayList callbacks = insetsState.b;
            // Callbacks are visited from last to first.
            for (int index = callbacks.size() - 1; index >= 0; index--) {
                ArrayList pending = ((S.a_2) callbacks.get(index)).a;
                int last = pending.size() - 1;
                if (last >= 0) {
                    throw B1.v_2.j(pending, last);
                }
            }
        }
        return windowInsets;
    }
}
