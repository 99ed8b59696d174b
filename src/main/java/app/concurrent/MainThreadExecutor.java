package app.concurrent;

import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs commands on a main-thread handler; kind 0 expects resource to be a WorkManagerTaskExecutor, any
 * other kind expects a Handler.
 */
public final class MainThreadExecutor implements Executor {
    public final int kind;
    public final Object resource;

    public MainThreadExecutor(int kind, final Object resource) {
        this.kind = kind;
        this.resource = resource;
    }

    @Override
    public final void execute(final Runnable command) {
        switch (this.kind) {
            case 0: {
                // Posts to the main-thread handler behind the task executor
                Executor mainThread = ((WorkManagerTaskExecutor) this.resource).getMainThreadExecutor();
                mainThread.execute(command);
                return;
            }
            default: {
                // Null check: a null command throws before it reaches the handler.
                command.getClass();
                Handler handler = (Handler) this.resource;
                if (handler.post(command)) {
                    return;
                }
                // Handler.post returns false when its looper is quitting, so the command is
                // rejected instead of silently dropped.
                throw new RejectedExecutionException(handler + " is shutting down");
            }
        }
    }
}
