/*
 * Reacts to finished edits in four ways picked by which. Mode 0 runs a debounced history search, 1
 * shows a one-time confirmation in the download wizard, 2 enables a button once the trimmed text
 * reaches three characters, and any other mode notifies the settings screen unless it is being
 * filled in. The before and during callbacks are empty, so only the final Editable is read.
 */
package app.listeners;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import databinding.ActivityDownloadBinding;

import com.quadalor.DownloadActivity;
import com.quadalor.SettingsActivity;
import com.quadalor.WhisperInputMethodService;
import com.quadalor.history.HistoryActivity;

/**
 * Functional type {@link TextWatcher} — reacts to the finished edit in
 * {@link #afterTextChanged}; the other callbacks do nothing.
 */
public final class TextChangeWatcher implements TextWatcher {

    public TextChangeWatcher(KeyEvent.Callback target, int which) {
        this.which = which;
        this.target = target;
    }

    private final int which;
    private final KeyEvent.Callback target;

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (which) {
            case 0:
                String query = editable.toString();

                HistoryActivity self2 = ((HistoryActivity) target);

                // The query is saved before the delayed reload, so the reload reads the latest
                // text.
                self2.searchQuery = query;
                // debounce: reload only once typing pauses
                Handler mainHandler = self2.mainHandler;
                ToastTask reload = self2.searchRunnable;
                // Removing the pending runnable first makes each keystroke restart the 250 ms
                // wait. Three characters typed 100 ms apart give a single reload 250 ms after the
                // last one.
                mainHandler.removeCallbacks(reload);
                mainHandler.postDelayed(reload, 250L);
                break;
            case 1:
                DownloadActivity self3 = ((DownloadActivity) target);
                // The confirmation appears only for non-blank text, only while wizardTried is
                // false and only when the session counter differs from focusTarget. Setting
                // wizardTried keeps it from firing again.
                if (editable != null && !kotlin.text.StringsKt.isBlank(editable) && !self3.wizardTried
                        && WhisperInputMethodService.sessionCounter != self3.focusTarget) {
                    self3.wizardTried = true;
                    ActivityDownloadBinding binding = self3.binding;
                    // The binding and its confirmation view are null-checked before the view is
                    // shown and announced.
                    if (binding != null) {
                        View view = binding.confirmationView;
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                            view.announceForAccessibility(self3.getString(2131886510));
                        }
                    }
                }
                break;
            case 2:
                ((Button) target).setEnabled(editable.toString().trim().length() >= 3);
                break;
            default:
                SettingsActivity self4 = ((SettingsActivity) target);
                // The populating flag suppresses change callbacks while the settings fields are
                // being filled in.
                if (!self4.populating) {
                    self4.onSettingChanged();
                }
                break;
        }
    }
}
