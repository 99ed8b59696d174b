/*
 * Opens the system share chooser for one file when clicked. The Uri goes in the stream extra, and
 * the MIME type comes from ExportFormats for mimeKey.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quadalor.history.HistoryActivity;

public final class ShareClickListener implements View.OnClickListener {
   public final HistoryActivity activity;
   public final Uri uri;
   public final int mimeKey;

   public ShareClickListener(HistoryActivity activity, Uri uri, int mimeKey) {
      this.activity = activity;
      this.uri = uri;
      this.mimeKey = mimeKey;
   }

   @Override
   public final void onClick(View view) {
      Context context = this.activity;
      // The chooser title uses the same string resource as the snackbar action label that
      // ActionTask sets.
      context.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType(ExportFormats.mimeType(this.mimeKey))
            .putExtra("android.intent.extra.STREAM", this.uri).addFlags(1), context.getString(2131886260)));
   }
}
