package listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalor.R;
import com.quadalor.WhisperInputMethodService;

import java.util.ArrayList;
import java.util.Locale;

import app.language.AppUtils;
import app.listeners2.SettingsViewListener;
import app.model.ModelDownloadManager;
import app.model.ModelInfo;
import app.model.ModelRegistry;
import app.util.UiHelper;
import keyboard.dock.PhraseEntry;

/**
 * Taps on the keyboard's controls, by kind. Dock edit footer: 0 move the selected key back, 2 forward, 3 remove it,
 * 4 the keys to add back, 5 done. 1 the mic (for TalkBack, which does not touch): start or stop. Keys: 6 Enter
 * (while dictating it stops), 7 model picker, 8 translate on/off (Pro), 9 copy, 10 cut, 11 paste, 12 select all,
 * 13/14 cursor left/right, 15 space, 16 language picker. 17 the missing-microphone hint: the app's system settings,
 * where the microphone is allowed. 18 the next keyboard. 20 undo the last insert. 21 (any other) clipboard history.
 */
public final class ServiceClickListener implements View.OnClickListener {
    public final WhisperInputMethodService service;
    public final int kind;

    public ServiceClickListener(WhisperInputMethodService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        WhisperInputMethodService svc = service;
        // Kinds without a case, 19 among them, fall to the clipboard history.
        switch (kind) {
            case 0:
                svc.dockDragHelper.moveSelected(-1);
                break;
            case 1:
                svc.toggleDictation();
                break;
            case 2:
                svc.dockDragHelper.moveSelected(1);
                break;
            case 3:
                svc.dockDragHelper.removeSelected();
                break;
            case 4:
                showMissingKeys(svc);
                break;
            case 5:
                svc.setDockEditMode(false);
                break;
            case 6:
                // Enter types a newline only when inputState is 1; in any other state it types
                // nothing and only calls awaitFinished on a running recording.
                if (svc.inputState != 1) {
                    if (svc.recorder != null && svc.recorder.recording.get()) svc.recorder.awaitFinished();
                } else {
                    svc.sendKeyChar('\n');
                    AppUtils.hapticTick(view);
                }
                break;
            case 7:
                showModels(svc);
                break;
            case 8:
                toggleTranslate(svc);
                break;
            case 9:
                svc.performContextAction(android.R.id.copy);
                break;
            case 10:
                svc.performContextAction(android.R.id.cut);
                break;
            case 11:
                svc.performContextAction(android.R.id.paste);
                break;
            case 12:
                svc.performContextAction(android.R.id.selectAll);
                break;
            case 13:
                svc.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                AppUtils.hapticTick(view);
                break;
            case 14:
                svc.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
                AppUtils.hapticTick(view);
                break;
            case 15:
                svc.sendKeyChar(' ');
                AppUtils.hapticTick(view);
                break;
            case 16:
                showLanguages(svc);
                break;
            case 17:
                svc.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", svc.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case 18:
                // Falls back to the system picker when there is no previous keyboard to switch to.
                if (!svc.switchToPreviousInputMethod()) {
                    ((InputMethodManager) svc.getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
                }
                break;
            case 20:
                undoInsert(svc);
                break;
            default:
                showClipboard(svc);
                break;
        }
    }

    /** A row of a dock popup: an icon (0 for none) and a label, marked when it is the current choice. */
    public static TextView row(WhisperInputMethodService svc, LinearLayout list, String label, int iconRes, boolean current) {
        Context context = svc.getThemedContext();
        // Inflated against the list so its layout params fit a LinearLayout, but attached only by
        // the addView below.
        TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.ime_popup_row, list, false);
        row.setText(label);
        // The check mark sits at the end edge, mirrored in right-to-left layouts; 0 leaves a slot
        // empty.
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, current ? R.drawable.ic_check : 0, 0);
        row.setSelected(current);
        list.addView(row);
        return row;
    }

    public static LinearLayout list(WhisperInputMethodService svc) {
        // The themed context makes the popup follow the keyboard's theme.
        LinearLayout list = new LinearLayout(svc.getThemedContext());
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    /** The keys that are not in the dock; a tap adds one at the end (SettingsViewListener's dock case). */
    public static void showMissingKeys(WhisperInputMethodService svc) {
        // The overflow actions count as present, so missing lists only keys that are in neither
        // the dock nor the overflow.
        ArrayList<PhraseEntry> all = svc.dockDragHelper.currentKeyOrder();
        all.addAll(svc.overflowActions);
        LinearLayout list = list(svc);
        for (Object key : PhraseEntry.missing(all, svc.isModelUsable())) {
            PhraseEntry entry = (PhraseEntry) key;
            row(svc, list, svc.getString(entry.labelRes), entry.iconRes, false)
                    .setOnClickListener(new SettingsViewListener(svc, entry, svc.getThemedContext(), 4));
        }
        svc.showDockPopup(list, 280, 320);
    }

    /** The installed models; a tap selects one and loads it. */
    public static void showModels(WhisperInputMethodService svc) {
        ModelDownloadManager manager = ModelDownloadManager.getInstance(svc);
        LinearLayout list = list(svc);
        for (ModelInfo model : ModelRegistry.models) {
            // Only models both installed and licensed are offered.
            if (manager.isInstalled(model) && manager.hasLicence(model)) {
                // Matched by name; no row is current when no model is selected.
                boolean current = svc.selectedModel != null && svc.selectedModel.name.equals(model.name);
                row(svc, list, model.resolveTitle(svc), 0, current)
                        .setOnClickListener(new DockPopupRowListener(svc, 1, model.name));
            }
        }
        svc.showDockPopup(list, 280, 320);
    }

    /** "Detect" and the languages of LANGUAGE_CODES; a tap makes it the dictation language. */
    public static void showLanguages(WhisperInputMethodService svc) {
        // "auto" when no language has been chosen yet.
        String current = svc.modelManager.getString("language", "auto");
        LinearLayout list = list(svc);
        for (String code : WhisperInputMethodService.LANGUAGE_CODES) {
            row(svc, list, languageName(svc, code), 0, code.equals(current))
                    .setOnClickListener(new DockPopupRowListener(svc, 0, code));
        }
        svc.showDockPopup(list, 240, 320);
    }

    public static String languageName(Context context, String code) {
        if ("auto".equals(code)) return context.getString(R.string.ime_language_auto);
        // Named in the device's language, e.g. "de" gives "German" on an English device. An empty
        // name falls back to the code; the first letter is raised because some locales name
        // languages in lower case, e.g. "français".
        String name = new Locale(code).getDisplayLanguage();
        return name.isEmpty() ? code : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The last clips, newest first; a tap inserts one. */
    public static void showClipboard(WhisperInputMethodService svc) {
        // An empty history shows a status message instead of an empty popup.
        if (svc.clipHistory.isEmpty()) {
            svc.showStatusText(svc.getString(R.string.ime_clipboard_empty), 2130969208);
            return;
        }
        LinearLayout list = list(svc);
        for (String clip : svc.clipHistory) {
            row(svc, list, clip, 0, false).setOnClickListener(new DockPopupRowListener(svc, 2, clip));
        }
        svc.showDockPopup(list, 320, 360);
    }

    /** Translation needs a model that can translate and Pro (or the trial). */
    public static void toggleTranslate(WhisperInputMethodService svc) {
        // Both checks come before the toggle, so the stored pref changes only when translation is
        // allowed.
        if (!svc.isModelUsable() || !UiHelper.isPremium(svc)) {
            svc.showStatusText(svc.getString(R.string.ime_translate_unavailable), 2130969202);
            return;
        }
        svc.translateEnabled = !svc.translateEnabled;
        // Stored so the choice outlasts the keyboard session.
        svc.modelManager.edit().putBoolean("translate", svc.translateEnabled).apply();
        svc.updateTranslateIcon();
        svc.showStatusText(svc.getString(svc.translateEnabled ? R.string.ime_translate_on : R.string.ime_translate_off),
                2130969208);
    }

    /** Deletes the text the last dictation inserted, when it is still right before the cursor. */
    public static void undoInsert(WhisperInputMethodService svc) {
        InputConnection ic = svc.getCurrentInputConnection();
        String last = svc.lastCommitted;
        // lastCommitted is "" when there is nothing to undo and must not be null.
        if (ic != null && !last.isEmpty()) {
            // Only as many characters as were inserted are read, and they are deleted only on an
            // exact match, so text typed since, or a moved cursor, leaves the field untouched.
            CharSequence before = ic.getTextBeforeCursor(last.length(), 0);
            if (before != null && last.contentEquals(before)) {
                ic.deleteSurroundingText(last.length(), 0);
            }
        }
        // The undo state is cleared even when nothing was deleted, so a second tap deletes
        // nothing.
        svc.lastCommitted = "";
        // The pending hide is cancelled because the button is hidden right here and the idle hint
        // replaces it.
        svc.mainHandler.removeCallbacks(svc.hintHideRunnable);
        if (svc.undoInsertButton != null) svc.undoInsertButton.setVisibility(View.INVISIBLE);
        svc.showIdleHint();
    }
}
