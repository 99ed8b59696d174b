package app.dictation.overlay;

import android.os.Handler;

import com.quadalor.App;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.language.AppUtils;
import app.language.ChangeCallback;

/**
 * Mode 1: posts a JSON body to the app's server (AppUtils.getServerUrl) plus the path ("/sw/report",
 * "/sw/feedback") and hands whether the server took it (a 2xx answer) to the callback on the handler's thread.
 */
public final class BackgroundTask implements Runnable {
    private final int mode;
    private final String path;
    private final JSONObject body;
    private final ChangeCallback callback;
    private final Handler handler;

    public BackgroundTask(String path, JSONObject body, ChangeCallback callback, Handler handler, int mode) {
        this.mode = mode;
        this.path = path;
        this.body = body;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public final void run() {
        boolean ok = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppUtils.getServerUrl(App.appContext) + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            ok = code >= 200 && code < 300;
        } catch (Exception e) {
            // no connection or no answer: the send failed
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final boolean result = ok;
        handler.post(() -> callback.onChanged(result));
    }
}
