/*
 * Shows the speech recognizer's settings screen: it applies the app theme and edge-to-edge layout,
 * then binds the toolbar's navigation tap and a single switch backed by the stored preference
 * "RecognitionServiceSimpleChinese".
 */
package com.quadalor;

import app.language.AppUtils;
import app.listeners.ClickHandler;
import app.model.SettingsToggleListener;

import speech.recorder.AudioFactory;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.google.android.material.appbar.MaterialToolbar;

import androidx.appcompat.app.AppCompatActivity;

/** The speech recognizer's settings (the system opens it from its voice input settings): one switch. */
public class WhisperRecognitionServiceSettingsActivity extends AppCompatActivity {
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The theme is applied before setContentView, since views take their theme when the layout
        // is inflated.
        AppUtils.applyTheme(this);
        AppUtils.applyEdgeToEdge(this);
        setContentView(R.layout.activity_recognition_settings);
        AppUtils.applySystemInsets(this);
        prefs = AudioFactory.getPreferences(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new ClickHandler(8, this));

        CompoundButton simpleChinese = findViewById(R.id.simple_chinese_switch);
        // The switch shows off when the preference has never been stored.
        simpleChinese.setChecked(prefs.getBoolean("RecognitionServiceSimpleChinese", false));
        // The listener is attached after setChecked, so setting the initial state does not reach
        // it as a user change.
        simpleChinese.setOnCheckedChangeListener(new SettingsToggleListener(this, 4));
    }
}
