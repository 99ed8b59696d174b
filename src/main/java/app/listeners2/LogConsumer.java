/*
 * Writes one info log line per reported state, turning the Integer into text with
 * ThermalMonitor.thermalMessage. The level chosen at construction picks the tag and prefix: 0 logs
 * under the service's tag as the dictation dock, and any other value logs under the recognize
 * activity's tag.
 */
package app.listeners2;

import android.util.Log;

import java.util.function.Consumer;

import app.model.ThermalMonitor;

// Logs state changes reported to the dictation dock and the recognize sheet.
public final class LogConsumer implements Consumer {

    private final int level;

    public LogConsumer(int level) {
        this.level = level;
    }

    @Override
    public final void accept(Object o) {
        switch (level) {
            case 0: {
                Integer state = (Integer) o;
                Log.i(
                        "WhisperInputMethodService",
                        "dictation dock: " + ThermalMonitor.thermalMessage(state));
                break;
            }
            default: {
                Integer state = (Integer) o;
                Log.i(
                        "WhisperRecognizeActivity",
                        "recognize sheet: " + ThermalMonitor.thermalMessage(state));
                break;
            }
        }
    }
}
