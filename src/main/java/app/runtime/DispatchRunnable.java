/*
 * Target and payload change meaning with kind and are cast inside each case, so a mismatched pair
 * fails only when run. The two constructors differ only in argument order, and the boolean is
 * ignored. Kind 6 reuses this same instance as a batching loop and rewrites payload as it goes.
 */
package app.runtime;

import android.graphics.Typeface;

import callbacks.Callback;

import data.Model;

import diagnostics.Logger;

import app.dictation.DictationHelper;
import dictation.SessionFactory;

import fonts.FontRequestCallback;

import guard.ResourceGuard;

import logging.LogTags;

import speech.recorder.LastCapture;

import scheduling.Scheduler;

import sink.EventSink;

import storage.Entry;
import storage.Store;

import taskqueue.TaskQueue;

import tasks.Event;
import tasks.Listener;
import tasks.Logs;
import tasks.Session;
import tasks.SessionConfig;

import updates.Update;

// One runnable type for several callbacks; kind selects which one runs.
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public Object payload;

    public DispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    public DispatchRunnable(Object payload, Object target, int kind, boolean ignored) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Store store = ((LoadContext) target).host.store;
                String name = (String) payload;
                Object lock = store.lock;
                Model model = null;
                // The entry is found under the store lock, which is released before the context
                // lock is taken, so this code never holds both locks at once.
                synchronized (lock) {
                    Entry entry = store.findEntry(name);
                    if (entry != null) {
                        model = entry.model;
                    }
                }
                // Nothing happens unless the entry exists and its model is loaded. The models and
                // sessions maps are then updated under one key within a single hold of the context
                // lock.
                if (model != null && model.isLoaded()) {
                    Object monitor = ((LoadContext) target).lock;
                    synchronized (monitor) {
                        ((LoadContext) target).models.put(LastCapture.keyOf(model), model);
                        Session session = SessionFactory.create(((LoadContext) target).tracker, model, (SessionConfig) ((LoadContext) target).executor.sessionConfig, (LoadContext) target);
                        ((LoadContext) target).sessions.put(LastCapture.keyOf(model), session);
                    }
                    return;
                }
                return;
            case 1:
                try {
                    ((Runnable) target).run();
                    return;
                } finally {
                    // Completion is reported to the guard, under its lock, even when the task
                    // throws. The exception still propagates to the caller.
                    synchronized (((ResourceGuard) payload).lock) {
                        ((ResourceGuard) payload).onTaskDone();
                    }
                }
            case 2:
                FontRequestCallback callback = (FontRequestCallback) ((DictationHelper) payload).target;
                // With no callback on the helper, the loaded typeface is dropped silently.
                if (callback != null) {
                    callback.onTypefaceLoaded((Typeface) target);
                    return;
                }
                return;
            case 3:
                ((Callback) payload).accept(target);
                return;
            case 4:
                ((Listener) target).onEvent((Event) payload);
                return;
            case 5:
                ((Listener) payload).onUpdate((Update) target);
                return;
            case 6:
                // Runs up to 16 queued tasks, then hands the rest back to the scheduler.
                TaskQueue queue;
                int i = 0;
                do {
                    try {
                        ((Runnable) payload).run();
                    } catch (Throwable e) {
                        // A failing task is logged, and the loop goes on to the next queued task.
                        Logs.report(LogTags.TAG, e);
                    }
                    queue = (TaskQueue) target;
                    Runnable next = queue.poll();
                    if (next == null) {
                        return;
                    }
                    payload = next;
                    // Example: with 20 tasks queued, 16 run, the 17th is polled into payload, and
                    // the loop exits. That task then runs first when the scheduler runs this
                    // instance again.
                    i++;
                } while (i < 16);
                Scheduler scheduler = queue.scheduler;
                scheduler.getClass();
                // Hands this same instance back to the scheduler instead of draining the queue in
                // one go.
                scheduler.dispatch(queue, this);
                return;
            default:
                Logger logger = Logger.get();
                int code = EventSink.code;
                // Wraps the single payload model in a one-element array for the sink's delegate.
                Model[] models = new Model[]{(Model) payload};
                logger.getClass();
                ((EventSink) target).delegate.deliver(models);
                return;
        }
    }
}
