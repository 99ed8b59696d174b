package app.language;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

// Stores a short report of an uncaught exception, then hands over to the previous handler.
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Context used to find the files directory when a crash is saved.
     */
    public final Context context;
    public final Thread.UncaughtExceptionHandler handler;
    public CrashHandler(Context ctx, Thread.UncaughtExceptionHandler handler) {
        this.context = ctx;
        this.handler = handler;
    }

    @Override public final void uncaughtException(Thread thread, Throwable ex) {
        final Context ctx = context;
        final Thread.UncaughtExceptionHandler hdl = handler;
        try { // a failure while saving the report must not keep the previous handler from running
            // quoted text in the message is masked; the trace is cut at 2500 characters
            String str = ex.toString(), msg = str == null ? "" : str.replaceAll("\"[^\"]*\"", "\"\u2026\"");
            // The report starts with the masked message line and then lists one frame per line.
            StringBuilder stack = new StringBuilder(msg).append('\n');
            for (StackTraceElement trace : ex.getStackTrace()) {
                stack.append("  at ").append(trace).append('\n');
                // The check runs after each append, so the text can pass 2500 by one frame; the
                // truncate below caps the stored text.
                if ( stack.length() > 2500 ) break;
            }
            final JSONObject trace = new JSONObject();
            trace.put("stack", AppUtils.truncate(stack.toString(), 2500));
            trace.put("thread", thread.getName());
            trace.put("ts", AppUtils.currentTimestamp());
            // the crash file is only written while holding the shared lock
            synchronized (AppUtils.fileLock) {
                File pending = new File(ctx.getFilesDir(), "pending-crash.json");
                // Each crash overwrites any pending report left by an earlier one.
                Files.write(pending.toPath(), trace.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch ( Throwable inner ) { /* ignored */ }
        // pass the crash on to the previous handler
        if ( hdl != null ) hdl.uncaughtException(thread, ex);
    }
}
