package app.listeners2;

import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;
import com.quadalor.R;
import com.quadalor.SettingsActivity;

import speech.recorder.TextSplitter;

// TagInputListener (app.listeners2). The settings screen's tag field: split the
// submitted text into chips, save them if there were any, then clear the field.
public final class TagInputListener implements TextView.OnEditorActionListener {

    private final SettingsActivity activity;
    private final android.widget.EditText input;

    public TagInputListener(SettingsActivity a, android.widget.EditText tagInput) {
        this.activity = a;
        this.input = tagInput;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        SettingsActivity a = activity;
        android.widget.EditText et = input;

        String text = et.getText().toString();
        ChipGroup cg = a.findViewById(R.id.activationTags);
        String[] parts = TextSplitter.split(text);
        // Chips are saved only when the split yields at least one part, but the field is cleared
        // either way.
        if (parts.length != 0) {
            for (String t : parts) a.addTagChip(cg, t);
            a.saveTagChips();
        }

        et.setText(""); // Clear the input field
        return true;
    }
}
