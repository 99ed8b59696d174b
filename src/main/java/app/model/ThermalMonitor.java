/*
 * Watches the device thermal status so decode threads can be capped. The constructor keeps this
 * context's power manager for listener registration. It also fills the static appPowerManager once
 * from the application context, which limitThreads reads without an instance. Both registration
 * methods are synchronized and do nothing below API 29 or without a power manager.
 */
package app.model;

import android.content.ContextWrapper;
import android.os.Build;
import android.os.PowerManager;

import java.util.function.Consumer;

import java.util.Objects;

public final class ThermalMonitor {
    public static volatile PowerManager appPowerManager;
    public final Consumer onThrottleChange;
    public final PowerManager powerManager;
    public volatile ThermalListener thermalListener;

    public ThermalMonitor(ContextWrapper context, Consumer onThrottleChange) {
        this.onThrottleChange = onThrottleChange;
        this.powerManager = (PowerManager) context.getSystemService("power");
        if (appPowerManager == null) {
            // The application context's manager is used so the static field holds no reference to
            // a shorter-lived context.
            appPowerManager = (PowerManager) context.getApplicationContext().getSystemService("power");
        }
    }

    // Caps the thread count at 2 while the device reports thermal status 3 or higher.
    public static int limitThreads(int threads) {
        PowerManager manager = appPowerManager;
        // At status 3 with 4 threads the result is 2; with 1 thread it stays 1. Below API 29, or
        // before any monitor exists, the count passes through unchanged.
        if (manager != null && Build.VERSION.SDK_INT >= 29 && manager.getCurrentThermalStatus() >= 3) {
            return Math.min(2, threads);
        }
        return threads;
    }

    /**
     * Builds a log message only. It uses the same threshold of 3 as limitThreads, and the new
     * count takes effect at the next model load.
     */
    public static String thermalMessage(int status) {
        if (status >= 3) {
            return "thermal status " + status + " (throttling): decode drops to 2 threads at the next model load";
        }
        return "thermal status " + status + ": decode threads back to the normal count at the next model load";
    }

    public final synchronized void registerListener() {
        if (Build.VERSION.SDK_INT < 29 || this.powerManager == null) {
            return;
        }
        // Removing any earlier listener first keeps at most one listener attached per monitor.
        unregisterListener();
        Objects.requireNonNull(this.powerManager);
        ThermalListener listener = new ThermalListener(this);
        this.thermalListener = listener;
        this.powerManager.addThermalStatusListener(listener);
    }

    public final synchronized void unregisterListener() {
        if (Build.VERSION.SDK_INT < 29 || this.powerManager == null || this.thermalListener == null) {
            return;
        }
        this.powerManager.removeThermalStatusListener(this.thermalListener);
        // Clearing the field makes a repeated unregister a no-op.
        this.thermalListener = null;
    }
}
