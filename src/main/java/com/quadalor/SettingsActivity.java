/*
 * The settings screen reads every control's stored value from the prefs, then attaches listener
 * objects that write changes back; each listener gets a kind number that selects what it does.
 * While `populating` is set, text watchers save nothing, and bound controls have view-state saving
 * turned off so the stored value wins over restored state. The activation words and the
 * replacement rows are stored as whole lists, rewritten from the chips or rows on each change.
 * onResume re-reads the bubble switch and rebuilds the installed-model list and the setup notice
 * on every return to the screen.
 */
package com.quadalor;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.quadalor.overlay.OverlayGuard;

import org.json.JSONArray;

import app.language.AppUtils;
import app.listeners.ActionClickListener;
import app.listeners.LongClickListener;
import app.listeners.TextChangeWatcher;
import app.listeners2.PreferenceToggleListener;
import app.listeners2.SettingsChangeListener;
import app.listeners2.SettingsClickListener;
import app.listeners2.SettingsRunnable;
import app.listeners2.SettingsViewListener;
import app.listeners2.TagInputListener;
import app.model.ModelDownloadManager;
import app.model.ModelInfo;
import app.model.ModelRegistry;
import app.model.SettingsToggleListener;
import speech.recorder.AudioFactory;
import speech.recorder.TextSplitter;

/**
 * The settings screen: theme, palette, record mode, microphone, models and download source, history and typing
 * switches, activation words, replacements, the keyboard and the floating bubble, and links. Each control writes its
 * pref through the settings listeners (SettingsChangeListener, PreferenceToggleListener, SettingsToggleListener,
 * SettingsClickListener, ...).
 */
public class SettingsActivity extends AppCompatActivity {
    /** The runtime permissions the screen asks for: the bubble's status notification. */
    public static final String[] PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};
    /** Labels of the microphone choices, in the order of pref "audioMode" (0 automatic, 1 phone, 2 Bluetooth, 3 wired). */
    public static final int[] AUDIO_MODE_LABELS = {R.string.settings_audio_auto, R.string.settings_audio_phone,
            R.string.settings_audio_bluetooth, R.string.settings_audio_wired};

    /**
     * Set in onCreate before any control is bound; every control reads it and every write-back
     * goes through it.
     */
    public SharedPreferences prefs;
    /**
     * Holds the launcher for the permission request; the request's answer is ignored.
     */
    public ActivityResultLauncher<String> permissionLauncher;
    /** True while the screen fills its controls from the prefs, so the text watchers save nothing. */
    public boolean populating;
    /** Whether the keyboard and bubble page is shown instead of the dictation page. */
    public boolean altViewSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        AppUtils.applyEdgeToEdge(this);
        setContentView(R.layout.activity_settings);
        AppUtils.applySystemInsets(this);
        prefs = AudioFactory.getPreferences(this);
        // Result launchers have to be registered before the activity is started, which is why this
        // happens in onCreate.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });
        // Keeps the page choice across recreation; a fresh start shows the dictation page.
        altViewSelected = savedInstanceState != null && savedInstanceState.getBoolean("altViewSelected");

        // Set before any control gets its stored value, so watchers fired by the setText calls
        // below save nothing.
        populating = true;
        String night = AppUtils.getNightMode(this);
        // Any stored theme other than light, dark or cream checks the system button; the last
        // argument is the kind that SettingsChangeListener gets for this group.
        check(R.id.appearanceGroup, "light".equals(night) ? R.id.appearanceLight : "dark".equals(night) ? R.id.appearanceDark
                : "cream".equals(night) ? R.id.appearanceCream : R.id.appearanceSystem, 0);
        String source = prefs.getString("modelDownloadSource", "auto");
        // An unknown or missing source checks "auto", which is also the default.
        check(R.id.runtimeSourceGroup, "mirror".equals(source) ? R.id.runtimeSourceMirror
                : "hf".equals(source) ? R.id.runtimeSourceHuggingface : R.id.runtimeSourceAuto, 1);
        // Any dockSize other than "compact" checks the big button.
        check(R.id.dockSizeGroup, "compact".equals(prefs.getString("dockSize", "big")) ? R.id.dockSizeCompact : R.id.dockSizeBig, 2);
        String record = AppUtils.readDictationMode(prefs);
        check(R.id.recordModeGroup, "auto".equals(record) ? R.id.recordModeAuto
                : "tap".equals(record) ? R.id.recordModeTap : R.id.recordModeHold, 3);
        int bubble = prefs.getInt("overlayBubbleSize", 56);
        // Only 48 and 72 have their own buttons; the default 56 and any other value, such as 64,
        // check medium.
        check(R.id.bubbleSizeGroup, bubble == 48 ? R.id.bubbleSizeSmall : bubble == 72 ? R.id.bubbleSizeLarge : R.id.bubbleSizeMedium, 4);
        check(R.id.viewGroup, altViewSelected ? R.id.viewKeyboard : R.id.viewDictation, 5);
        // The view group's listener is added after its button is checked, so it does not fire now;
        // the page visibility is therefore set here directly.
        applyViewSelection();

        // History, history from the keyboard and live typing default to on; speaking the result
        // and two dock rows default to off.
        bindSwitch(R.id.switchHistory, "historyEnabled", true);
        bindSwitch(R.id.switchHistoryFromIme, "historyFromIme", true);
        bindSwitch(R.id.switchLiveTyping, "liveTyping", true);
        bindSwitch(R.id.switchSpeakResult, "speakResult", false);
        bindSwitch(R.id.switchDockTwoRows, "dockKeysTwoRows", false);
        MaterialSwitch bubbleSwitch = findViewById(R.id.switchOverlayBubble);
        bubbleSwitch.setChecked(prefs.getBoolean("overlayBubble", false));
        bubbleSwitch.setSaveEnabled(false);
        // The bubble switch uses SettingsToggleListener kind 3 instead of
        // PreferenceToggleListener, and onResume sets it again from the pref.
        bubbleSwitch.setOnCheckedChangeListener(new SettingsToggleListener(this, 3));

        // Each palette button passes its palette name to ActionClickListener kind 5.
        findViewById(R.id.palettePurple).setOnClickListener(new ActionClickListener(this, 5, "purple"));
        findViewById(R.id.paletteBlue).setOnClickListener(new ActionClickListener(this, 5, "blue"));
        findViewById(R.id.paletteGreen).setOnClickListener(new ActionClickListener(this, 5, "green"));
        findViewById(R.id.paletteOrange).setOnClickListener(new ActionClickListener(this, 5, "orange"));
        TextView audioMode = findViewById(R.id.audioModeValue);
        // audioModeIndex clamps the stored value, so a value out of range shows the automatic
        // label and does not index past the array.
        audioMode.setText(AUDIO_MODE_LABELS[audioModeIndex()]);
        findViewById(R.id.audioModeRow).setOnClickListener(new ActionClickListener(this, 6, audioMode));

        ChipGroup tags = findViewById(R.id.activationTags);
        for (String tag : TextSplitter.split(prefs.getString("activationTags", ""))) {
            addTagChip(tags, tag);
        }
        EditText tagInput = findViewById(R.id.tagInput);
        tagInput.setOnEditorActionListener(new TagInputListener(this, tagInput));
        try {
            // Each element has to be a two-string array; a pair that fails to parse ends the loop,
            // and any rows added before it stay.
            JSONArray pairs = new JSONArray(prefs.getString("replacementPairs", "[]"));
            for (int i = 0; i < pairs.length(); i++) {
                addPairRow(pairs.getJSONArray(i).getString(0), pairs.getJSONArray(i).getString(1));
            }
        } catch (Exception e) {
            // an unreadable list shows no rows; the next change writes a new one
        }
        // Cleared once chips and rows are filled; the panels and buttons bound after this point
        // write nothing while they are set up.
        populating = false;
        bindPanel(R.id.tagsHeader, R.id.tagsPanel, R.id.tagsArrow);
        bindPanel(R.id.pairsHeader, R.id.pairsPanel, R.id.pairsArrow);

        // A button's position in this array is the kind given to its SettingsClickListener, so
        // inserting or reordering entries changes what the later buttons do.
        int[] buttons = {R.id.back_button, R.id.buttonHistory, R.id.buttonOverlayAccess, R.id.buttonAddPair,
                R.id.buttonModelCatalog, R.id.buttonPro, R.id.buttonKeyboardSettings, R.id.buttonProjectPage,
                R.id.buttonReplayTour, R.id.buttonInfo, R.id.buttonEditDock, R.id.buttonFeedback};
        for (int i = 0; i < buttons.length; i++) {
            findViewById(buttons[i]).setOnClickListener(new SettingsClickListener(this, i));
        }
        findViewById(R.id.buttonWebsite).setOnClickListener(v -> new SettingsRunnable(this, 0).run());
        findViewById(R.id.buttonAppPermissions).setOnClickListener(v -> new SettingsRunnable(this, 1).run());
        ComponentName autostart = AppUtils.findAutostartComponent(this);
        // The autostart button is only shown and wired when a matching component is found.
        if (autostart != null) {
            View button = findViewById(R.id.buttonAutostart);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new ActionClickListener(this, 4, new Intent().setComponent(autostart)));
        }

        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        TextView versionText = findViewById(R.id.versionText);
        versionText.setText(getString(R.string.settings_version, version));
        // A long press on the version passes the version string to LongClickListener kind 1.
        versionText.setOnLongClickListener(new LongClickListener(this, 1, version));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return, which includes coming back from granting overlay access.
        OverlayGuard.resumeOverlayAfterGrant(this);
        ((MaterialSwitch) findViewById(R.id.switchOverlayBubble)).setChecked(prefs.getBoolean("overlayBubble", false));
        // The list and the notice are rebuilt on each resume, because models, the keyboard and
        // accessibility can all change while the screen is away.
        refreshModels();
        refreshNotice();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so the chosen page survives rotation.
        outState.putBoolean("altViewSelected", altViewSelected);
    }

    /** Checks the group's button of the stored value, then lets the group's SettingsChangeListener handle changes. */
    private void check(int groupId, int buttonId, int kind) {
        MaterialButtonToggleGroup group = findViewById(groupId);
        // The stored value is checked before the listener is added, so showing it is not reported
        // as a change.
        group.check(buttonId);
        // Restored view state would reach the listener as the user's change; the stored value is shown instead.
        for (int i = 0; i < group.getChildCount(); i++) group.getChildAt(i).setSaveEnabled(false);
        group.addOnButtonCheckedListener(new SettingsChangeListener(this, kind));
    }

    private void bindSwitch(int id, String key, boolean defaultValue) {
        MaterialSwitch toggle = findViewById(id);
        // The switch is set before its listener is attached, so the stored value is not written
        // back at startup.
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        // Turning off saving stops restored view state from replacing the stored value.
        toggle.setSaveEnabled(false);
        toggle.setOnCheckedChangeListener(new PreferenceToggleListener(this, key));
    }

    private void bindPanel(int headerId, int panelId, int arrowId) {
        // SettingsViewListener kind 3 gets the panel, its parent and the arrow that the header's
        // tap acts on.
        View panel = findViewById(panelId);
        findViewById(headerId).setOnClickListener(
                new SettingsViewListener(panel, panel.getParent(), findViewById(arrowId), 3));
    }

    /** Shows the dictation page or, when altViewSelected, the keyboard and bubble page. */
    public void applyViewSelection() {
        findViewById(R.id.pageDictation).setVisibility(altViewSelected ? View.GONE : View.VISIBLE);
        findViewById(R.id.pageKeyboard).setVisibility(altViewSelected ? View.VISIBLE : View.GONE);
    }

    /** Position of the stored microphone choice in AUDIO_MODE_LABELS. */
    public int audioModeIndex() {
        int mode = prefs.getInt("audioMode", 0);
        // A stored 2 gives 2, the Bluetooth label; a stored 7 or -1 gives 0, automatic.
        return mode >= 0 && mode < AUDIO_MODE_LABELS.length ? mode : 0;
    }

    /** Adds a removable chip for one activation word. */
    public void addTagChip(ChipGroup group, String text) {
        Chip chip = new Chip(this);
        chip.setText(text);
        chip.setCloseIconVisible(true);
        chip.setCloseIconContentDescription(getString(R.string.settings_tag_remove));
        // Tapping the close icon hands the group and this chip to SettingsViewListener kind 0.
        chip.setOnCloseIconClickListener(new SettingsViewListener(this, group, chip, 0));
        group.addView(chip);
    }

    /** Stores the chips' words (pref "activationTags", one a line). */
    public void saveTagChips() {
        ChipGroup group = findViewById(R.id.activationTags);
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Newlines go only between words: chips "hey" and "go" are stored as "hey\ngo".
            if (i > 0) tags.append('\n');
            tags.append(((Chip) group.getChildAt(i)).getText());
        }
        // apply() writes the prefs asynchronously, so this call does not block the UI thread.
        prefs.edit().putString("activationTags", tags.toString()).apply();
    }

    /** Adds a replacement row; its fields save the list as they change, its button removes it. */
    public void addPairRow(String from, String to) {
        LinearLayout rows = findViewById(R.id.pairRows);
        View row = getLayoutInflater().inflate(R.layout.item_pair_row, rows, false);
        EditText fromField = row.findViewById(R.id.pairFrom);
        EditText toField = row.findViewById(R.id.pairTo);
        // The watchers are attached before the text is set, so filling the fields reaches them; in
        // onCreate, populating covers that case.
        fromField.addTextChangedListener(new TextChangeWatcher(this, 3));
        toField.addTextChangedListener(new TextChangeWatcher(this, 3));
        fromField.setText(from);
        toField.setText(to);
        // The remove button hands the row container and this row to SettingsViewListener kind 2.
        row.findViewById(R.id.pairRemove).setOnClickListener(new SettingsViewListener(this, rows, row, 2));
        rows.addView(row);
    }

    /** Stores the replacement rows (pref "replacementPairs", a JSON array of [said, written] pairs). */
    public void savePairRows() {
        ViewGroup rows = findViewById(R.id.pairRows);
        JSONArray pairs = new JSONArray();
        // Every row is written, empty fields included, in screen order: a single row "btw" → "by
        // the way" is stored as [["btw","by the way"]].
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            pairs.put(new JSONArray()
                    .put(((EditText) row.findViewById(R.id.pairFrom)).getText().toString())
                    .put(((EditText) row.findViewById(R.id.pairTo)).getText().toString()));
        }
        prefs.edit().putString("replacementPairs", pairs.toString()).apply();
    }

    /** A text setting was edited by the user. */
    public void onSettingChanged() {
        // Only the replacement rows are saved here; the chips are saved by saveTagChips.
        savePairRows();
    }

    /** Lists the installed models, the one in use marked; a tap selects a model. */
    public void refreshModels() {
        ModelDownloadManager manager = ModelDownloadManager.getInstance(this);
        // Taken once, so every row is compared with the same selection.
        ModelInfo selected = manager.findSelectedModel();
        LinearLayout list = findViewById(R.id.modelList);
        // The list is rebuilt from scratch, so calling this on each resume does not add duplicate
        // rows.
        list.removeAllViews();
        for (ModelInfo model : ModelRegistry.models) {
            // Only installed models get a row, in catalogue order.
            if (!manager.isInstalled(model)) continue;
            View row = getLayoutInflater().inflate(R.layout.sheet_options_row, list, false);
            ((TextView) row.findViewById(R.id.option_title)).setText(model.resolveTitle(this));
            // Compared by identity, so the mark shows only when the manager returns the
            // catalogue's own instance.
            if (model == selected) {
                TextView detail = row.findViewById(R.id.option_detail);
                detail.setText(R.string.settings_model_selected);
                detail.setVisibility(View.VISIBLE);
                row.findViewById(R.id.option_marker).setVisibility(View.VISIBLE);
            }
            // A tap hands the manager and this model to SettingsViewListener kind 1.
            row.setOnClickListener(new SettingsViewListener(this, manager, model, 1));
            list.addView(row);
        }
        // With no installed model, a plain text row says so instead of leaving the list empty.
        if (list.getChildCount() == 0) {
            TextView none = new TextView(this);
            none.setText(R.string.settings_models_none);
            list.addView(none);
        }
    }

    /** The first thing missing for dictation, as a notice that opens where to fix it. */
    private void refreshNotice() {
        TextView notice = findViewById(R.id.settingsNotice);
        // The checks run in priority order: keyboard not enabled (2), then no model (3), then
        // bubble on without accessibility (4). With the keyboard on, a model installed and the
        // bubble off, the result is -1 and the notice is hidden.
        int kind = !AppUtils.isImeEnabled(this) ? 2 : !ModelDownloadManager.getInstance(this).hasModelInstalled() ? 3
                : prefs.getBoolean("overlayBubble", false) && !AppUtils.isAccessibilityGranted(this) ? 4 : -1;
        notice.setVisibility(kind < 0 ? View.GONE : View.VISIBLE);
        if (kind < 0) return;
        notice.setText(kind == 2 ? R.string.settings_notice_keyboard
                : kind == 3 ? R.string.settings_notice_model : R.string.settings_notice_overlay);
        // The notice's kind is passed to SettingsRunnable, so a tap opens the fix for whatever is
        // missing.
        notice.setOnClickListener(v -> new SettingsRunnable(this, kind).run());
    }
}
