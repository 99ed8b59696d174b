/*
 * Carries small jobs for the app's screens, services and the work library, with mode choosing the
 * job and target and arg holding what that job needs. A history search runs in mode 0 and posts
 * its results back as a mode 2 task on the activity's main handler, which refills the list. The
 * other modes each act once on their target, for example appending recognised text to an input
 * field or IME transcript, showing a warning dialog before an action, notifying constraint
 * listeners, or launching an activity from a quick settings tile. Any mode without its own case
 * falls through to the tile branch.
 */
package app.listeners;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.service.quicksettings.TileService;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.quadalor.DownloadActivity;
import com.quadalor.R;
import com.quadalor.MainActivity;
import com.quadalor.WhisperInputMethodService;
import com.quadalor.WhisperRecognitionService;
import com.quadalor.WhisperRecognizeActivity;
import com.quadalor.WhisperTileService;
import com.quadalor.history.HistoryActivity;
import com.quadalor.overlay.DictationOverlayService;
import com.quadalor.ui.FrostedBlurView;

import app.base.CallbackRelay;
import com.google.android.material.color.MaterialColors;
import app.dictation.overlay.DictationTask;
import databinding.ActivityDownloadBinding;
import androidx.core.content.res.ResourcesCompat;
import app.language.InstallerInfo;
import app.listeners2.TranscriptionCallback;
import app.ui.HighlightRingDrawable;
import app.ui.SpeechState;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.util.CallbackHolder;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncher;
import androidx.work.impl.constraints.trackers.ConstraintTracker;
import speech.recorder.AudioStream;
import speech.recorder.TextSplitter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Runs one of several posted actions, chosen by mode. */
public final class MainThreadTask implements Runnable {
   /**
    * Each branch casts target and arg to the types that mode expects, so a task built with a
    * mismatched pair fails with a ClassCastException.
    */
   public final int mode;
   public final Object target;
   public final Object arg;

   public MainThreadTask(Object target, int mode, Object arg) {
      this.mode = mode;
      this.target = target;
      this.arg = arg;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            {
               HistoryActivity activity = (HistoryActivity) this.target;
               // The search runs on whatever thread runs this task. Only the list update is posted
               // to the main handler.
               ArrayList entries = activity.repository.search((String) this.arg);
               activity.mainHandler.post(new MainThreadTask(activity, 2, entries));
               return;
            }
         case 1:
            {
               View list = (RecyclerView) this.target;
               // Sets the list's top padding to the blur view's current height and keeps the other
               // three paddings unchanged.
               list.setPadding(list.getPaddingLeft(), ((FrostedBlurView) this.arg).getHeight(), list.getPaddingRight(),
                     list.getPaddingBottom());
               return;
            }
         case 2:
            {
               HistoryActivity activity = (HistoryActivity) this.target;
               HistoryAdapter adapter = activity.adapter;
               ArrayList items = adapter.entries;
               // The adapter's own list is cleared and refilled in place, so the adapter keeps the
               // same list object.
               items.clear();
               ArrayList entries = (ArrayList) this.arg;
               items.addAll(entries);
               adapter.notifyDataSetChanged();
               // The empty view is shown (0) only for an empty result and is gone (8) otherwise.
               activity.emptyView.setVisibility(!entries.isEmpty() ? 8 : 0);
               return;
            }
         case 3:
            {
               // Each listener gets the tracker's state, and getState is called again for every
               // listener.
               Iterator iterator = ((List) this.target).iterator();
               while (iterator.hasNext()) {
                  ((ConstraintListener) iterator.next()).onConstraintChanged(((ConstraintTracker) this.arg).getState());
               }
               return;
            }
         case 4:
            {
               DictationOverlayService service = (DictationOverlayService) this.target;
               AudioStream stream = (AudioStream) this.arg;
               // Only an unfinished stream ends the session. A null or finished stream leaves the
               // service untouched.
               if (stream != null && !stream.isFinished()) {
                  service.endSession();
               }
               return;
            }
         case 5:
            {
               Activity activity = (Activity) this.target;
               String installer = InstallerInfo.getInstallerPackage(activity);
               // On Android 13+, an app from an unknown installer gets a warning dialog first.
               boolean untrusted = Build.VERSION.SDK_INT >= 33 && installer != null
                     && !InstallerInfo.trustedInstallers.contains(installer);
               DictationTask action = (DictationTask) this.arg;
               // With a null installer, or on versions below 33, the action runs at once.
               // Otherwise it waits behind the dialog.
               if (!untrusted) {
                  action.run();
               } else {
                  MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                  builder.setTitle(2131886527);
                  builder.setMessage(2131886502);
                  // Only the positive button carries the action, wrapped in DialogActionListener
                  // mode 3. Cancel just closes the dialog, so the action does not run.
                  builder.setPositiveButton(2131886526, new DialogActionListener(3, action));
                  builder.setNegativeButton(android.R.string.cancel, null);
                  builder.show();
               }
               return;
            }
         case 6:
            ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.arg);
            return;
         case 11:
            ((WorkLauncher) this.target).stopWork((StartStopToken) this.arg, 3);
            return;
         case 12:
            {
               DownloadActivity activity = (DownloadActivity) this.target;
               // Nothing is drawn once the activity is finishing or destroyed. The ring also needs
               // the button's parent to be a ViewGroup to draw in.
               if (!activity.isFinishing() && !activity.isDestroyed()) {
                  View button = (MaterialButton) this.arg;
                  ViewGroup group = null;
                  ViewParent parent = button.getParent();
                  if (parent instanceof ViewGroup) {
                     group = (ViewGroup) parent;
                  }
                  if (group != null) {
                     // Both ring colours come from theme attributes, falling back to colorPrimary
                     // and colorOnSurface. The handle that show returns is kept in pendingTask.
                     activity.pendingTask = HighlightRingDrawable.show(group, button,
                           MaterialColors.getColor(button.getContext(), 2130969664, MaterialColors.getColor(button, R.attr.colorPrimary)),
                           MaterialColors.getColor(button.getContext(), 2130969207, MaterialColors.getColor(button, R.attr.colorOnSurface)),
                           false);
                  }
               }
               return;
            }
         case 13:
            {
               ActivityDownloadBinding views = ((DownloadActivity) this.target).binding;
               // A missing binding or a missing title view turns the announcement into a no-op.
               if (views != null) {
                  View view = views.titleWizardStep;
                  if (view != null) {
                     view.announceForAccessibility((String) this.arg);
                  }
               }
               return;
            }
         case 14:
            {
               TranscriptionCallback callback = (TranscriptionCallback) this.target;
               MainActivity activity = callback.activity;
               Editable text = activity.inputField.getText();
               String chunk = (String) this.arg;
               // needsSpace checks the field's current text against the chunk to decide whether
               // one space goes in before the chunk is appended.
               if (TextSplitter.needsSpace(text, chunk)) {
                  activity.inputField.append(" ");
               }
               activity.inputField.append(chunk);
               return;
            }
         case 15:
            {
               CallbackHolder holder = (CallbackHolder) this.target;
               String chunk = (String) this.arg;
               WhisperInputMethodService service = (WhisperInputMethodService) holder.target;
               // A chunk that arrives while inputBusy is false is dropped without touching the
               // counter or the transcript.
               if (service.inputBusy) {
                  // sessionCounter is static, and it is bumped once for each chunk accepted here,
                  // before any edit is made.
                  WhisperInputMethodService.sessionCounter++;
                  InputConnection connection = service.getCurrentInputConnection();
                  if (connection != null) {
                     // The batch edit groups the composing update into one change for the editor.
                     // endBatchEdit runs in finally, so the batch is closed even when a step
                     // throws.
                     connection.beginBatchEdit();
                  }
                  try {
                     // The character before the new text decides whether a space goes in between.
                     char previous;
                     if (service.transcript.length() == 0) {
                        CharSequence before = null;
                        if (connection != null) {
                           before = connection.getTextBeforeCursor(1, 0);
                        }
                        // With an empty transcript, the previous character is read from the field
                        // itself. It defaults to a space when there is no connection or no text
                        // before the cursor.
                        previous = before != null && before.length() > 0 ? before.charAt(0) : ' ';
                     } else {
                        StringBuilder buffer = service.transcript;
                        // Otherwise the transcript's last character is used. For example, after
                        // "hello" the check compares 'o' with the new text.
                        previous = buffer.charAt(buffer.length() - 1);
                     }
                     // Auto-capitalisation is applied before the space check, so needsSpace sees
                     // the adjusted chunk.
                     String text = service.applyAutoCapitalize(connection, chunk);
                     if (TextSplitter.needsSpace(String.valueOf(previous), text)) {
                        service.transcript.append(' ');
                     }
                     service.transcript.append(text);
                     // The whole transcript replaces the composing text, not just the chunk, with
                     // the cursor placed after it (1). composing then records that a composition
                     // is open.
                     if (connection != null && service.liveTyping) {
                        connection.setComposingText(service.transcript, 1);
                        service.composing = true;
                     }
                  } finally {
                     if (connection != null) {
                        connection.endBatchEdit();
                     }
                  }
               }
               return;
            }
         case 16:
            {
               WhisperRecognitionService service = (WhisperRecognitionService) this.target;
               // Shows the message as a long toast (1) from the recognition service.
               Toast.makeText(service, (String) this.arg, 1).show();
               return;
            }
         case 17:
            {
               // The target is the CallbackRelay, and the activity is that relay's own target
               // field.
               WhisperRecognizeActivity activity = (WhisperRecognizeActivity) ((CallbackRelay) this.target).target;
               activity.resultText.setVisibility(0);
               TextView view = activity.resultText;
               String text = (String) this.arg;
               view.setText(text);
               // Moves the cursor to the end of the new text.
               activity.resultText.setSelection(text.length());
               activity.resultActions.setVisibility(0);
               activity.setStatus(2131886211);
               activity.signalView.setSignalState(SpeechState.READY);
               return;
            }
         default:
            {
               // Modes 7 to 10 and any mode above 17 end up here.
               TileService service = (WhisperTileService) this.target;
               Intent intent = (Intent) this.arg;
               // From API 34 the intent is wrapped in a PendingIntent with request code 0. Earlier
               // versions pass the Intent itself.
               if (Build.VERSION.SDK_INT >= 34) {
                  service.startActivityAndCollapse(PendingIntent.getActivity(service, 0, intent, 67108864));
               } else {
                  service.startActivityAndCollapse(intent);
               }
               return;
            }
      }
   }
}
