/*
 * Handles clicks for several screens with one class: the mode from construction decides how
 * target, first and second are cast and used. Each creator must pass the types its case expects,
 * or the click fails with a ClassCastException. Modes 0–2 edit or select items on the settings
 * screen, and mode 3 toggles a panel with an arrow animation. Any other mode adds a phrase entry
 * to the input method service's dock.
 */
package app.listeners2;

import android.content.Context;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.quadalor.R;
import com.quadalor.SettingsActivity;
import com.quadalor.WhisperInputMethodService;

import java.util.ArrayList;

import app.compat.PermissionCompat;
import keyboard.dock.PhraseEntry;
import app.language.AppUtils;
import app.model.ModelDownloadManager;
import app.model.ModelInfo;

// SettingsViewListener (app.listeners2). Click targets of the settings screen and
// the dock popup, collapsed to one class with a case selector.
public final class SettingsViewListener implements View.OnClickListener {

    private final int             mode;
    private final android.view.KeyEvent.Callback target;
    private final Object first;
    private final Object second;

    public SettingsViewListener(KeyEvent.Callback target, Object first, Object second,
                                int kindSelector) {
        mode = kindSelector;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: { // remove a tag chip
                ((ChipGroup) first).removeView((Chip) second);
                ((SettingsActivity) target).saveTagChips();
                break;
            }
            case 1: {
                SettingsActivity a = (SettingsActivity) target;
                String what = ((ModelInfo) second).name;
                // When selectModel returns false, a message is shown and refreshModels is skipped,
                // so the model list keeps its current state.
                if (!((ModelDownloadManager) first).selectModel(what)) {
                    PermissionCompat.showMessage(a, R.string.model_downloads_disabled);
                    break;
                }
                a.refreshModels();
                break;
            }
            case 2: { // remove a row
                ((LinearLayout) first).removeView((View) second);
                ((SettingsActivity) target).savePairRows();
                break;
            }
            case 3: { // expand or collapse a panel
                View panel = (View) target;
                // Any state other than VISIBLE, including INVISIBLE, counts as collapsed: the
                // panel expands and the arrow turns to 180 degrees. Collapsing uses GONE and turns
                // the arrow back to 0.
                boolean wasGone = panel.getVisibility() != View.VISIBLE;
                // The delayed transition has to begin before the visibility change so that the
                // parent group animates it.
                TransitionManager.beginDelayedTransition((ViewGroup) first);
                panel.setVisibility(wasGone ? View.VISIBLE : View.GONE);
                ((ImageView) second).animate().rotation(wasGone ? 180f : 0f).setDuration(180).start();
                break;
            }
            default: { // add an action to the dock
                WhisperInputMethodService svc = (WhisperInputMethodService) target;
                // The entry is appended after the current key order and saved. The buttons are
                // then rebuilt with the Context passed as second before the popup closes.
                ArrayList<PhraseEntry> a = svc.dockDragHelper.currentKeyOrder();
                a.add((PhraseEntry) first);
                svc.saveDockActions(a);
                svc.buildDockButtons((Context) second);
                if (svc.dockPopup != null) svc.dockPopup.dismiss();
                AppUtils.hapticTick(svc.rootView);
                break;
            }
        }
    }
}
