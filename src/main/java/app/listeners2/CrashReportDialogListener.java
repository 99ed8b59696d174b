/*
 * Handles the buttons of the crash-report dialog shown by MainActivity. Action 0 reads the stored
 * crash log and builds a JSON report holding the stack, the thread, device diagnostics, the
 * install id and a timestamp. It then posts the report from a new thread, passing a ReportCallback
 * that wraps a MainActivityCallback in mode 1. Any other action discards the stored report. The
 * MainActivityCallback is told false directly when there is no log or the payload cannot be built.
 */
package app.listeners2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quadalor.MainActivity;

import java.util.Iterator;

import org.json.JSONObject;

import callbacks.ReportCallback;
import app.language.AppUtils;
import app.dictation.overlay.BackgroundTask;

public final class CrashReportDialogListener implements DialogInterface.OnClickListener {

    public final int action;
    public final MainActivity activity;

    public CrashReportDialogListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0: {
                int zero = MainActivity.DEFAULT_ZERO;
                dialogInterface.dismiss();
                MainActivityCallback mainActivityCallback = new MainActivityCallback(mainActivity, 1);
                Context applicationContext = mainActivity.getApplicationContext();
                String crashLog = AppUtils.readCrashLog(applicationContext);
                // With no stored log, failure is reported at once and no thread is started.
                if (crashLog == null) {
                    mainActivityCallback.onChanged(false);
                } else {
                    String thread = "";
                    // The log may be a JSON object with stack and thread fields, or plain text.
                    // When parsing fails, the raw text stays as the stack and thread stays empty,
                    // so the message reads just "uncaught exception".
                    try {
                        JSONObject stored = new JSONObject(crashLog);
                        crashLog = stored.optString("stack", crashLog);
                        thread = stored.optString("thread", "");
                    } catch (Exception ignored) {
                    }
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("kind", "panic");
                        payload.put("area", "android");
                        payload.put("message", thread.isEmpty() ? "uncaught exception" : "uncaught exception on ".concat(thread));
                        payload.put("stack", AppUtils.truncate(crashLog, 2500));
                        JSONObject deviceInfo = AppUtils.collectDiagnostics(applicationContext);
                        // Diagnostics entries are copied flat into the payload after kind, area,
                        // message and stack, so a diagnostics key with one of those names replaces
                        // it. install_id and ts are written afterwards and override any
                        // diagnostics key of the same name.
                        Iterator<String> keys = deviceInfo.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            payload.put(key, deviceInfo.get(key));
                        }
                        payload.put("install_id", AppUtils.getInstallId(applicationContext));
                        payload.put("ts", AppUtils.currentTimestamp());
                    } catch (Exception e) {
                        Log.w("Feedback", "could not build the crash payload", e);
                        // Building failed: report failure and leave the switch before the upload
                        // thread is created.
                        mainActivityCallback.onChanged(false);
                        break;
                    }
                    ReportCallback reportCallback = new ReportCallback(applicationContext, 2, mainActivityCallback);
                    // A main-looper handler goes to the task along with the callback, while the
                    // post itself runs on the thread named "feedback-post", so the click handler
                    // returns at once.
                    Handler handler = new Handler(Looper.getMainLooper());
                    new Thread(new BackgroundTask("/sw/report", payload, reportCallback, handler, 1), "feedback-post").start();
                }
                break;
            }
            default: {
                int zero = MainActivity.DEFAULT_ZERO;
                // Any other button drops the stored report without sending it.
                AppUtils.discardCrashReport(mainActivity);
                break;
            }
        }
    }
}
