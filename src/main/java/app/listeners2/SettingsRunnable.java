/*
 * Performs one of the settings screen's navigations when run, with the action id from construction
 * selecting the target. The targets are a web page, this app's system details screen, the input
 * method settings and the model catalog, and any other id requests overlay access through
 * OverlayGuard. Because it is a Runnable, the screen can post it or hand it to code that runs it
 * later.
 */
package app.listeners2;

import android.content.Intent;
import android.net.Uri;

import com.quadalor.SettingsActivity;
import com.quadalor.models.ModelCatalogActivity;
import com.quadalor.overlay.OverlayGuard;

// SettingsRunnable - the settings screen's deferred navigations, routed through one
// constructor with a case selector.
public final class SettingsRunnable implements Runnable {

    private final int            actionId;
    private final SettingsActivity activity;

    public SettingsRunnable(SettingsActivity a, int actionId) {
        this.actionId = actionId;
        activity = a;
    }

    @Override
    public final void run() {
        SettingsActivity a = activity;
        switch (actionId) {
            case 0: {
                a.startActivity(new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://voice-app.example/android/")));
                break;
            }
            case 1: {
                // The package URI built from getPackageName points the system details screen at
                // this app itself.
                a.startActivity(new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", a.getPackageName(), null)));
                break;
            }
            case 2: {
                a.startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS"));
                break;
            }
            case 3: {
                a.startActivity(new Intent(a, ModelCatalogActivity.class));
                break;
            }
            default: {
                OverlayGuard.requestOverlayAccess(a);
                break;
            }
        }
    }
}
