/*
 * Runs one of two follow-ups on a HistoryActivity: mode 0 shows a long toast (1), and any other
 * mode reloads the history list through reloadHistory.
 */
package app.listeners;

import android.widget.Toast;

import com.quadalor.history.HistoryActivity;

public final class ToastTask implements Runnable {
   public final int mode;
   public final HistoryActivity activity;

   public ToastTask(HistoryActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void run() {
      HistoryActivity activity = this.activity;
      switch (this.mode) {
         case 0:
            Toast.makeText(activity, 2131886255, 1).show();
            return;
         default:
            activity.reloadHistory();
            return;
      }
   }
}
