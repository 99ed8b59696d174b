/*
 * Handles the feedback dialog's send button by closing the dialog, reading the message, category,
 * contact and diagnostics choice, and packing them with an install id and timestamp into a JSON
 * object. The payload goes to a BackgroundTask on a new thread named feedback-post, together with
 * a CallbackDispatcher and a main-looper Handler. If building the payload throws, the dispatcher
 * gets false and no thread is started.
 */
package app.listeners2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quadalor.R;
import com.quadalor.SettingsActivity;

import org.json.JSONObject;

import app.dictation.overlay.BackgroundTask;
import app.language.AppUtils;
import app.model.CallbackDispatcher;

// FeedbackSubmitListener (app.listeners2). The feedback-send choice: dismiss, read
// the form fields, build the JSON payload and post it on a background thread.
public final class FeedbackSubmitListener implements DialogInterface.OnClickListener {

    private final SettingsActivity activity;
    private final android.widget.EditText messageInput;
    private final com.google.android.material.button.MaterialButtonToggleGroup
            categoryGroup;
    private final android.widget.EditText contactInput;
    private final com.google.android.material.checkbox.MaterialCheckBox diagnosticsCheck;

    public FeedbackSubmitListener(SettingsActivity a, android.widget.EditText messageField,
                                  com.google.android.material.button.MaterialButtonToggleGroup categoryField,
                                  android.widget.EditText contactField,
                                  com.google.android.material.checkbox.MaterialCheckBox diagnosticsField) {
        this.activity = a;
        this.messageInput = messageField;
        this.categoryGroup = categoryField;
        this.contactInput = contactField;
        this.diagnosticsCheck = diagnosticsField;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        SettingsActivity c = activity;
        d.dismiss();
        String message = messageInput.getText().toString();
        int checked = categoryGroup.getCheckedButtonId();
        // Any checked id other than the suggestion and question buttons maps to bug, including the
        // no-selection id of -1.
        String category = checked == R.id.keySuggestion ? "suggestion"
                : checked == R.id.keyQuestion ? "question" : "bug";
        String contact = contactInput.getText().toString();
        boolean attach = diagnosticsCheck.isChecked();
        CallbackDispatcher dispatcher = new CallbackDispatcher(c);
        Context appContext = c.getApplicationContext();
        JSONObject payload = new JSONObject();
        try {
            payload.put("category", category);
            payload.put("message", AppUtils.truncate(message, 4000));
            // A contact that is empty or only whitespace is sent as JSON null rather than an empty
            // string. Otherwise it is cut to 200 characters, as the message is cut to 4000.
            payload.put("contact", contact != null && !contact.trim().isEmpty()
                    ? AppUtils.truncate(contact, 200) : JSONObject.NULL);
            payload.put("diagnostics", attach
                    ? AppUtils.collectDiagnostics(appContext) : JSONObject.NULL);
            payload.put("install_id", AppUtils.getInstallId(appContext));
            payload.put("ts", AppUtils.currentTimestamp());
        } catch (Exception e) {
            Log.w("Feedback", "could not build the payload", e);
            // Failure is reported through the same dispatcher that would have been handed to the
            // upload task, and the return skips starting the thread.
            dispatcher.onChanged(false);
            return;
        }
        // Binding the handler to the main looper gives the background task a way to post back onto
        // the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new BackgroundTask("/sw/feedback", payload, dispatcher, handler, 1),
                "feedback-post").start();
    }
}
