package app.listeners2;

import com.quadalor.WhisperInputMethodService;

/** Holds the keyboard service for the dock's helpers (the key reorderer reaches the service through it). */
public class ServiceHolder {
    public final WhisperInputMethodService service;

    /**
     * Stored as given, with no null check.
     */
    public ServiceHolder(WhisperInputMethodService service) {
        this.service = service;
    }
}
