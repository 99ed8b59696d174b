/*
 * Runs one of three deferred actions, picked by mode. Mode 0 shows a share snackbar on a
 * HistoryActivity, mode 1 passes a result code and payload to a ProfileInstaller diagnostics
 * callback, and any other mode hands a prepared AudioStream to a WhisperRecognizeActivity. The
 * first constructor always sets mode 1, while the second takes mode from the caller. The index and
 * arg fields mean something different in each mode.
 */
package app.listeners;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.snackbar.SnackbarContentLayout;
import com.quadalor.WhisperRecognizeActivity;
import com.quadalor.history.HistoryActivity;

import speech.recorder.AudioRecorder;
import speech.recorder.AudioStream;

import androidx.appcompat.app.AppCompatActivity;
import app.base.CallbackRelay;
import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.color.MaterialColors;
import androidx.profileinstaller.ProfileInstaller;

import java.io.Serializable;

public final class ActionTask implements Runnable {
   public final int mode;
   public final Object target;
   /**
    * Mode 0 passes this to ShareClickListener as its mime key, mode 1 uses it as the result code,
    * and other modes use it as the language given to the stream.
    */
   public final int index;
   public final Object arg;

   public ActionTask(ProfileInstaller.DiagnosticsCallback target, int index, Serializable arg) {
      this.mode = 1;
      this.target = target;
      this.index = index;
      this.arg = arg;
   }

   public ActionTask(AppCompatActivity target, Object arg, int index, int mode) {
      this.mode = mode;
      this.target = target;
      this.arg = arg;
      this.index = index;
   }

   @Override
   public final void run() {
      int index = this.index;
      Object arg = this.arg;
      Object target = this.target;
      switch (this.mode) {
         case 0:
            {
               HistoryActivity activity = (HistoryActivity) target;
               // The snackbar is anchored to the activity's content root, and that view also
               // supplies the theme for the action colour below.
               View view = activity.findViewById(android.R.id.content);
               Snackbar snackbar = Snackbar.make(view, 2131886254, Snackbar.LENGTH_LONG);
               ShareClickListener listener = new ShareClickListener(activity, (Uri) arg, index);
               CharSequence text = snackbar.getContext().getText(2131886260);
               ViewGroup layout = (ViewGroup) snackbar.getView();
               // The action button is reached through the snackbar's first child, the
               // SnackbarContentLayout, so that it can be set up by hand.
               Button actionView = ((SnackbarContentLayout) layout.getChildAt(0)).getActionView();
               // With a non-empty label the button is shown (0 is View.VISIBLE), and its click
               // goes through an ActionClickListener that wraps the share listener. With an empty
               // label it is hidden (8 is View.GONE) and has no listener.
               if (!TextUtils.isEmpty(text)) {
                  snackbar.setAction(text, listener);
                  actionView.setVisibility(0);
                  actionView.setText(text);
                  actionView.setOnClickListener(new ActionClickListener(snackbar, 2, listener));
               } else {
                  actionView.setVisibility(8);
                  actionView.setOnClickListener(null);
                  snackbar.setAction(text, null);
               }
               // The colour comes from a theme attribute and falls back to the button's current
               // text colour when the theme does not define it.
               int color = MaterialColors.getColor(view, 2130969664, actionView.getCurrentTextColor());
               ((SnackbarContentLayout) layout.getChildAt(0)).getActionView().setTextColor(color);
               snackbar.show();
               return;
            }
         case 1:
            ((ProfileInstaller.DiagnosticsCallback) target).onResultReceived(index, (Serializable) arg);
            return;
         default:
            {
               WhisperRecognizeActivity activity = (WhisperRecognizeActivity) target;
               // A stream that arrives after the activity started finishing or was destroyed is
               // dropped, so no views of a dead activity are touched.
               if (!activity.isFinishing() && !activity.isDestroyed()) {
                  AudioStream stream = (AudioStream) arg;
                  // A null stream only sets a status message. Nothing is stored and nothing
                  // starts.
                  if (stream == null) {
                     activity.setStatus(2131886220);
                  } else {
                     // The stream is stored before the relay is attached, because the relay is set
                     // through activity.audioStream.
                     activity.audioStream = stream;
                     stream.setLanguage(index);
                     activity.audioStream.listener = new CallbackRelay(11, activity);
                     activity.onStreamReady();
                     if (activity.autoStart) {
                        // Auto-start needs the record permission (0 is
                        // PackageManager.PERMISSION_GRANTED). Without it the user gets a short
                        // toast and recording does not start.
                        int permission = ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO");
                        if (permission != 0) {
                           Toast.makeText(activity, activity.getString(2131886464), 0).show();
                        }
                        if (permission == 0) {
                           AudioRecorder recorder = activity.recorder;
                           // Recording starts only when a recorder exists and its recording flag
                           // is clear, so a recording already in progress is not restarted.
                           if (recorder != null && !recorder.recording.get()) {
                              activity.startRecording(true);
                           }
                        }
                     }
                  }
               }
               return;
            }
      }
   }
}
