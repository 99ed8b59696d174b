/*
 * Retries the model download in DownloadActivity after changing one setting. With wifiOnly true,
 * the click turns off Wi-Fi-only downloads; otherwise it switches modelDownloadSource to "mirror".
 * The preference is saved before startDownload is called, so the new attempt sees the changed
 * value.
 */
package app.listeners2;

import android.content.SharedPreferences;
import android.view.View;

import com.quadalor.DownloadActivity;

public final class WifiSourceClickListener implements View.OnClickListener {
    public final boolean wifiOnly;
    public final DownloadActivity activity;

    public WifiSourceClickListener(boolean z, DownloadActivity downloadActivity) {
        this.wifiOnly = z;
        this.activity = downloadActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = DownloadActivity.INITIAL_STEP;
        boolean z = this.wifiOnly;
        DownloadActivity downloadActivity = this.activity;
        if (z) {
            downloadActivity.getAppPreferences().edit().putBoolean("wifiOnlyDownloads", false).apply();
        } else {
            SharedPreferences appPreferences = downloadActivity.getAppPreferences();
            appPreferences.edit().putString("modelDownloadSource", "mirror").apply();
        }
        downloadActivity.startDownload();
    }
}
