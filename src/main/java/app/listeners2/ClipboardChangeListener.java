/*
 * Bridges the platform clipboard manager to the input method service: each primary-clip change
 * notification becomes one call to the service's clipboard capture, with no filtering.
 */
package app.listeners2;

import android.content.ClipboardManager;

import com.quadalor.WhisperInputMethodService;

// ClipboardChangeListener: forwards clipboard changes to the input method service.
public final class ClipboardChangeListener
        implements ClipboardManager.OnPrimaryClipChangedListener {

    private final WhisperInputMethodService service;

    public ClipboardChangeListener(WhisperInputMethodService svc) {
        this.service = svc;
    }

    @Override
    public final void onPrimaryClipChanged() {
        service.captureClipboard();
    }
}
