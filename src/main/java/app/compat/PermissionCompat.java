/*
 * Shows a string resource as a short Toast through one static helper; the private constructor
 * keeps the class from being instantiated.
 */
package app.compat;

import android.content.Context;
import android.widget.Toast;

/** A short message to the user. */
public final class PermissionCompat {
    private PermissionCompat() {}

    /**
     * message is a string resource id, not literal text; a Toast is normally shown from the main
     * thread.
     */
    public static void showMessage(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
