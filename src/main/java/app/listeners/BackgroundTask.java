/*
 * Runs one of two jobs off the main thread, chosen by the constructor that built it, and then
 * posts its outcome to the main thread. The history constructor formats the entries matching a
 * search string and writes them to a picked document. The service constructor runs a transcription
 * of a recorded file. The same fields hold different types per mode, so payload, callback and
 * requestId mean different things in each.
 */
package app.listeners;

import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionService;

import com.quadalor.WhisperRecognitionService;
import com.quadalor.history.HistoryActivity;

import app.dictation.overlay.DictationTask;
import app.util.UiHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Functional type {@link Runnable} — either writes one export file (mode 0)
 * or runs one recognition pass (mode 1), then reports the outcome back on
 * the main thread.
 */
public final class BackgroundTask implements Runnable {

    /**
     * Stores the export format in requestId, the search string in payload and the destination Uri
     * in callback.
     */
    public BackgroundTask(HistoryActivity activity, int fmt, String period, Uri dest) {
        mode = 0;
        this.context = activity;
        this.requestId = fmt;
        this.payload = period;
        this.callback = dest;
    }

    /**
     * Stores the recording file in payload, the recognition callback in callback and the calling
     * uid in requestId.
     */
    public BackgroundTask(WhisperRecognitionService service, File recordingFile, RecognitionService.Callback listener, int callingUid) {
        mode = 1;
        this.context = service;
        this.payload = recordingFile;
        this.callback = listener;
        this.requestId = callingUid;
    }

    private final int mode;
    private final ContextWrapper context;
    private final Object payload;
    private final Object callback;
    private final int requestId;

    @Override
    public final void run(){
        switch (mode) {
            case 0:
                final HistoryActivity activity = (HistoryActivity) context;
                final int fmt = requestId;
                final String period = (String) payload;
                final Uri dest = (Uri) callback;
                final Handler mainHandler = activity.mainHandler;

                // Any exception from the search, the formatting, opening the stream or writing
                // lands in one catch and posts a toast task. The success task is posted only after
                // the stream has closed.
                try {
                    String body = UiHelper.formatHistory(fmt, activity.repository.search(period), period);
                    // Mode "wt" truncates an existing document, so a shorter export leaves no old
                    // bytes at its end. try-with-resources closes the stream even when write
                    // throws.
                    try (OutputStream os = activity.getContentResolver().openOutputStream(dest, "wt")) {
                        // A null stream from the resolver becomes an IOException so that it takes
                        // the same failure path.
                        if (os == null) throw new IOException("no output stream for " + dest);
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    mainHandler.post(new ActionTask(activity, dest, fmt, 0));
                } catch (Exception ex) {
                    mainHandler.post(new ToastTask(activity, 0));
                }
                break;
            default:
                // recognition runs here, off the main thread; the result is reported on the main thread
                WhisperRecognitionService service = (WhisperRecognitionService) context;
                boolean result = service.transcribe((File) payload, (RecognitionService.Callback) callback, requestId);
                // The outcome is posted with kind 3 whether transcribe returned true or false.
                new Handler(Looper.getMainLooper()).post(new DictationTask(service, result, 3));
        }
    }
}
