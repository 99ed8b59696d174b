package app.runtime;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.graphics.Insets;
import android.util.Log;

import androidx.work.impl.foreground.SystemForegroundService;

import diagnostics.Logger;

public abstract class ForegroundServiceCompat {
    public static Insets insetsOf(int left, int top, int right, int bottom) {
        return Insets.of(left, top, right, bottom);
    }

    /**
     * Throws if the system refuses the foreground start; use startForegroundSafely where that must
     * not crash.
     */
    public static void startForeground(SystemForegroundService service, int id, Notification notification, int types) {
        service.startForeground(id, notification, types);
    }

    /**
     * Swallows refused-start and permission failures and only logs them, so the service keeps
     * running in the background.
     */
    public static void startForegroundSafely(SystemForegroundService service, int id, Notification notification, int types) {
        try {
            service.startForeground(id, notification, types);
        } catch (ForegroundServiceStartNotAllowedException e) {
            Logger logger = Logger.get();
            String tag = SystemForegroundService.k;
            // Warns only when the logger level is 5 or lower.
            if (logger.level <= 5) {
                Log.w(tag, "Unable to start foreground service", e);
            }
        } catch (SecurityException e) {
            Logger logger = Logger.get();
            String tag = SystemForegroundService.k;
            if (logger.level <= 5) {
                Log.w(tag, "Unable to start foreground service", e);
            }
        }
    }
}
