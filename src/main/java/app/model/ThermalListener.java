/*
 * Passes every thermal status change from PowerManager to the monitor's onThrottleChange callback,
 * first logging a warning when the status is severe or worse.
 */
package app.model;

import android.os.PowerManager;
import android.util.Log;

public final class ThermalListener implements PowerManager.OnThermalStatusChangedListener {
    public final ThermalMonitor monitor;

    public ThermalListener(ThermalMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onThermalStatusChanged(int status) {
        if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
            Log.w("ThermalMonitor", "thermal throttling during recording: status=" + status);
        }
        // This runs for every status, so the callback also receives statuses below severe, not
        // just the logged ones.
        monitor.onThrottleChange.accept(status);
    }
}
