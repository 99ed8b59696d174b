package app.dictation.overlay;

import android.os.Handler;

import com.quadalor.App;
import com.quadalor.overlay.DictationOverlayService;

import java.io.File;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.language.AppUtils;
import app.language.ChangeCallback;
import app.model.ModelInfo;
import app.model.TaskRunnable;
import speech.recorder.AudioFactory;
import speech.recorder.AudioStream;

/**
 * Mode 0: the dictation bubble's model load, off the main thread: the session for the model goes to the bubble
 * (TaskRunnable 2), null when the model cannot be had.
 * Mode 1: posts a JSON body to the app's server (AppUtils.getServerUrl) plus the path ("/sw/report",
 * "/sw/feedback") and hands whether the server took it (a 2xx answer) to the callback on the handler's thread.
 */
public final class BackgroundTask implements Runnable {
    private final int mode;
    private final String path;
    private final JSONObject body;
    private final ChangeCallback callback;
    private final Handler handler;
    private final DictationOverlayService service;
    private final File model;
    private final File companion;
    private final ModelInfo info;

    public BackgroundTask(String path, JSONObject body, ChangeCallback callback, Handler handler, int mode) {
        this.mode = mode;
        this.path = path;
        this.body = body;
        this.callback = callback;
        this.handler = handler;
        this.service = null;
        this.model = null;
        this.companion = null;
        this.info = null;
    }

    public BackgroundTask(DictationOverlayService service, File model, File companion, ModelInfo info, int mode) {
        this.mode = mode;
        this.path = null;
        this.body = null;
        this.callback = null;
        this.handler = null;
        this.service = service;
        this.model = model;
        this.companion = companion;
        this.info = info;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            // Only the second constructor sets these fields, so mode 0 needs it. The engine is
            // multilingual unless the model is English-only.
            AudioStream stream = AudioFactory.createEngine(service, model, companion, !info.englishOnly);
            // Posted even when the stream is null, so the bubble always learns how the load ended.
            service.mainHandler.post(new TaskRunnable(service, stream, info, 2));
            return;
        }
        boolean ok = false;
        HttpURLConnection connection = null;
        try {
            // The base URL plus the path, e.g. the server URL followed by "/sw/report".
            connection = (HttpURLConnection) new URL(AppUtils.getServerUrl(App.appContext) + path).openConnection();
            // Connecting and reading are each capped at 10 s, so an unreachable server still ends
            // in a result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Only a 2xx answer counts as taken; 3xx, 4xx and 5xx answers report false.
            ok = code >= 200 && code < 300;
        } catch (Exception e) {
            // no connection or no answer: the send failed
        } finally {
            if (connection != null) {
                // Runs on every path, including after an exception.
                connection.disconnect();
            }
        }
        // The lambda needs an effectively final copy of ok.
        final boolean result = ok;
        // The callback runs exactly once per send, on success or failure, on the handler's thread.
        handler.post(() -> callback.onChanged(result));
    }
}
