package app.model;

import android.content.Context;
import android.database.Cursor;

import androidx.work.impl.WorkDatabase;

import com.quadalor.R;
import com.quadalor.WhisperInputMethodService;
import com.quadalor.overlay.DictationOverlayService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import w0.E;

/** Runnable that performs one of several tasks, chosen by its type. */
public final class TaskRunnable implements Runnable {

    public final int taskType;
    public final Object owner;
    public final Object payload;
    public final Object extra;

    /**
     * Always task type 10, handled by the default branch of run().
     */
    public TaskRunnable(WhisperInputMethodService service, y1.k_2 recognizer, String modelId) {
        this.taskType = 10;
        this.owner = service;
        this.extra = recognizer;
        this.payload = modelId;
    }

    public TaskRunnable(Object owner, Object payload, Object extra, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Always task type 7: the task's result completes the completer unless cancelled is set first.
     */
    public TaskRunnable(AtomicBoolean cancelled, t.i completer, T1.a_2 task) {
        this.taskType = 7;
        this.owner = cancelled;
        this.payload = completer;
        this.extra = (U1.j_2) task;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        // taskType fixes how owner, payload and extra are cast; a wrong combination fails with a
        // ClassCastException here.
        switch (taskType) {
            case 0: {
                for (DownloadListener listener : ((ModelDownloadManager) owner).listeners) {
                    listener.onModelStateChanged((String) payload, (String) extra);
                }
            }
            break;
            case 1: {
                ModelDownloadManager mgr = ((ModelDownloadManager) owner);
                ModelInfo model = (ModelInfo) payload;
                java.util.List<String> partFiles = (java.util.List<String>) extra;
                // The import state is published and currentImport is cleared on every path,
                // including errors, before listeners are notified.
                try {
                    ImportState state = mgr.importModel(model, partFiles);
                    mgr.importState = state;
                    mgr.currentImport = null;
                    mgr.mainHandler.post(new ListenerNotifier(mgr, model.name, ListenerNotifier.STATE_STARTED));
                } catch (RuntimeException e) {
                    android.util.Log.w("ModelDownloadManager", "import crashed: " + model.name, e);
                    ImportState failed = new ImportState();
                    failed.modelId = model.name;
                    failed.failedModelIds.add(model.name);
                    mgr.importState = failed;
                    mgr.currentImport = null;
                    mgr.mainHandler.post(new ListenerNotifier(mgr, model.name, ListenerNotifier.STATE_STARTED));
                } catch (Throwable e) {
                    ImportState failed = new ImportState();
                    failed.modelId = model.name;
                    failed.failedModelIds.add(model.name);
                    mgr.importState = failed;
                    mgr.currentImport = null;
                    mgr.mainHandler.post(new ListenerNotifier(mgr, model.name, ListenerNotifier.STATE_STARTED));
                    // Non-runtime errors are rethrown once the state is recorded as failed.
                    throw e;
                }
            }
            break;
            case 2: {
                DictationOverlayService serv = (DictationOverlayService) owner;
                y1.k_2 ars = (y1.k_2) payload;
                ModelInfo loadModel = (ModelInfo) extra;
                // A finished load is dropped if listening has already stopped.
                if (serv.listening) {
                    if (ars == null) {
                        // Model failed to load.
                        serv.showMessage(R.string.model_anai);
                        serv.stopRecognition();
                    } else {
                        serv.beginSession(ars, loadModel.name);
                        if (serv.signalView != null && !serv.transcriptReady) {
                            serv.showListening();
                        }
                        // If the transcript was ready before the model arrived, it is processed as
                        // soon as the session starts.
                        if (serv.transcriptReady) {
                            ars.b();
                            if (!ars.d()){
                                serv.commitTranscript();
                            }
                        }
                    }
                }
            }
            break;
            case 3: {
                android.content.ClipboardManager cbMgr = (android.content.ClipboardManager) extra;
                ((DictationOverlayService) owner).clipboardRestore = null;
                android.content.ClipData prev = (android.content.ClipData) payload;
                try {
                    if (prev != null) {
                        cbMgr.setPrimaryClip(prev);
                    } else {
                        cbMgr.clearPrimaryClip();
                    }
                } catch (RuntimeException e) {
                    android.util.Log.w("DictationOverlay", "Could not restore the clipboard", e);
                }
            }
            break;
            case 4: {
                E0.q_2 workSpecDao = ((WorkDatabase) owner).t();
                // Selects the ids of unfinished work items with the given unique name, bound as
                // parameter 1.
                i0.r_2 query = i0.r_2.b("SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)",
                        1);
                query.f((String) payload, 1);
                WorkDatabase database = workSpecDao.a;
                database.b();
                Cursor cursor = database.m(query, null);
                java.util.List<String> ids;
                try {
                    // Ids are collected before the cursor closes, then handled outside the query.
                    ids = new ArrayList<String>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                    query.g();
                }
                for (String id : ids) {
                    F0.f_2.a((w0.q_2) extra, id);
                }
            }
            break;
            case 5: {
                final A0.r_2 helper = (A0.r_2) owner;
                final M0.a_2 callback = (M0.a_2) payload;
                final ThreadPoolExecutor executor = (ThreadPoolExecutor) extra;
                try {
                    androidx.emoji2.text.f_2 compat = L0.a_2.
                            f((Context) helper.h_2);
                    if (compat == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    androidx.emoji2.text.p_2 loader = (androidx.emoji2.text.p_2) compat.b;
                    synchronized (loader.j) {
                        loader.l = executor;
                    }
                    ((androidx.emoji2.text.h) compat.b).f(new androidx.emoji2.text.j_2(callback, executor));
                } catch (Throwable t) {
                    // Any failure, including a missing font provider, goes to the callback and
                    // stops the executor.
                    callback.v(t);
                    executor.shutdown();
                }
            }
            break;
            case 6: {
                t.i completer = (t.i) payload;
                F0.o_2 proc = (F0.o_2) extra;
                // A set cancel flag skips the work, and the completer is never completed.
                if (!((AtomicBoolean) owner).get()) {
                    try {
                        proc.a();
                        completer.a(null);
                    } catch (Throwable t) {
                        completer.b(t);
                    }
                }
            }
            break;
            case 7: {
                t.i completer = (t.i) payload;
                U1.j_2 ccb = (U1.j_2) extra;
                if (!((AtomicBoolean) owner).get()) {
                    try {
                        completer.a(((T1.a_2) ccb).a());
                    } catch (Throwable t) {
                        completer.b(t);
                    }
                }
            }
            break;
            case 8: {
                w0.e_2 procr = (w0.e_2) owner;
                final t.l_2 lfu = (t.l_2) payload;
                E wi = (E) extra;
                boolean reschedule = true;
                try {
                    // If the result can't be read, reschedule stays true.
                    reschedule = (Boolean) lfu.b.get();
                } catch (InterruptedException | ExecutionException s) {
                    // Keeps the default.
                }
                synchronized (procr.k) {
                    final E0.j_2 workGenerationalId = y1.a_2.s(wi.a_3);
                    final String workSpecId = workGenerationalId.a;
                    final E actual = procr.c(workSpecId);
                    // The map entry is removed only if it still holds this very item, so a newer
                    // one under the same id survives.
                    if (actual == wi) {
                        procr.b(workSpecId);
                    }
                    v0.s_2.c();
                    for (w0.b_2 logger : (ArrayList<w0.b_2>) procr.j) {
                        logger.d(workGenerationalId, reschedule);
                    }
                }
            }
            break;
            case 9: {
                ((w0.e_2) ((E0.l_2) owner).a).f((w0.j_2) payload, (v0.h) extra);
            }
            break;

            default:
                WhisperInputMethodService wims = (WhisperInputMethodService) owner;
                // Loading ends whether or not the load worked.
                wims.modelLoading = false;
                y1.k_2 als = (y1.k_2) extra;
                String newModelName = (String) payload;
                if (als == null) {
                    android.util.Log.e("WhisperInputMethodService", "Model load failed: " + newModelName);
                    // A failed load leaves input state 2 unchanged and sets 1 otherwise.
                    if (wims.inputState != 2) {
                        wims.setInputState(1);
                    }
                    wims.showStatus(R.string.model_anai, true);
                } else if (newModelName.equals(wims.selectedModel.name)) {
                    wims.recognizer = als;
                    wims.loadedModelId = newModelName;
                    wims.recognizer.g = new E0.s_2(wims, als);
                    wims.setInputState(1);
                }
        }
    }
}
