/*
 * Static wrappers for newer platform calls: building Insets and putting a WorkManager foreground
 * service into the foreground with explicit service types. The safe variant differs only in
 * catching the two exceptions a refused start throws and logging a warning, so the caller
 * continues instead of crashing.
 */
package app.runtime;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.graphics.Insets;

import androidx.work.Logger;
import androidx.work.impl.foreground.SystemForegroundService;

public abstract class ForegroundServiceCompat {
    public static Insets insetsOf(int left, int top, int right, int bottom) {
        return Insets.of(left, top, right, bottom);
    }

    public static void startForeground(SystemForegroundService service, int id, Notification notification, int types) {
        service.startForeground(id, notification, types);
    }

    public static void startForegroundSafely(SystemForegroundService service, int id, Notification notification, int types) {
        try {
            service.startForeground(id, notification, types);
        } catch (ForegroundServiceStartNotAllowedException e) {
            Logger logger = Logger.get();
            String tag = Logger.tagWithPrefix("SystemFgService");
            logger.warning(tag, "Unable to start foreground service", e);
        } catch (SecurityException e) {
            Logger logger = Logger.get();
            String tag = Logger.tagWithPrefix("SystemFgService");
            logger.warning(tag, "Unable to start foreground service", e);
        }
    }
}
