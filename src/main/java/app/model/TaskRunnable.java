/*
 * Packs several unrelated jobs into one Runnable, chosen by taskType: listener fan-out, a model
 * import, attaching a loaded recognizer to a service, restoring the clipboard, cancelling named
 * WorkManager work and completing a future. run casts owner, payload and extra to whatever its
 * branch expects, so a mismatched slot fails with a ClassCastException.
 */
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

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.CancelWorkRunnable;
import java.util.UUID;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import speech.recorder.AudioStream;
import stream.StreamStateListener;

/** Runnable that performs one of several tasks, chosen by its type. */
public final class TaskRunnable implements Runnable {

    public final int taskType;
    public final Object owner;
    public final Object payload;
    public final Object extra;

    /**
     * Builds type 10, which run handles in its default branch. The stream goes in extra and the
     * model id in payload, not in the order of the parameters.
     */
    public TaskRunnable(WhisperInputMethodService service, AudioStream recognizer, String modelId) {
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
     * Builds type 7: the flag goes in owner, the completer in payload and the function in extra.
     */
    public TaskRunnable(AtomicBoolean cancelled, CallbackToFutureAdapter.Completer completer, Function0 task) {
        this.taskType = 7;
        this.owner = cancelled;
        this.payload = completer;
        this.extra = (Lambda) task;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        switch (taskType) {
            case 0: {
                // Type 0 forwards payload as the model id and extra as the state string to each
                // listener in turn.
                for (DownloadListener listener : ((ModelDownloadManager) owner).listeners) {
                    listener.onModelStateChanged((String) payload, (String) extra);
                }
            }
            break;
            case 1: {
                ModelDownloadManager mgr = ((ModelDownloadManager) owner);
                ModelInfo model = (ModelInfo) payload;
                java.util.List<android.net.Uri> partFiles = (java.util.List<android.net.Uri>) extra;
                try {
                    // The import runs on the calling thread. pendingResult is set before
                    // currentImport is cleared and the notice is posted, so listeners on the main
                    // handler find the result. Every path stores a result, clears currentImport
                    // and posts a kind-0 notice, which calls onImportFinished.
                    ImportState state = mgr.importModel(model, partFiles);
                    mgr.pendingResult = state;
                    mgr.currentImport = null;
                    mgr.mainHandler.post(new ListenerNotifier(mgr, model.name, ListenerNotifier.STATE_STARTED));
                } catch (RuntimeException e) {
                    android.util.Log.w("ModelDownloadManager", "import crashed: " + model.name, e);
                    // A runtime failure is logged and swallowed, and reported as an ImportState
                    // that lists this model as failed.
                    ImportState failed = new ImportState();
                    failed.modelId = model.name;
                    failed.failedModelIds.add(model.name);
                    mgr.pendingResult = failed;
                    mgr.currentImport = null;
                    mgr.mainHandler.post(new ListenerNotifier(mgr, model.name, ListenerNotifier.STATE_STARTED));
                } catch (Throwable e) {
                    ImportState failed = new ImportState();
                    failed.modelId = model.name;
                    failed.failedModelIds.add(model.name);
                    mgr.pendingResult = failed;
                    mgr.currentImport = null;
                    mgr.mainHandler.post(new ListenerNotifier(mgr, model.name, ListenerNotifier.STATE_STARTED));
                    // Other throwables get the same failure result but are thrown on after the
                    // notice is posted.
                    throw e;
                }
            }
            break;
            case 2: {
                DictationOverlayService serv = (DictationOverlayService) owner;
                AudioStream ars = (AudioStream) payload;
                ModelInfo loadModel = (ModelInfo) extra;
                // Nothing happens once listening has stopped. A null stream means the model could
                // not be loaded.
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
                        // When the transcript is already marked ready, input is finished at once,
                        // and the transcript is committed right away unless the stream is still
                        // busy.
                        if (serv.transcriptReady) {
                            ars.finishInput();
                            if (!ars.isBusy()){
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
                // Looks up the ids of work queued under the unique name in payload, skipping the
                // states listed in the NOT IN clause.
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)",
                        1);
                query.bindString(1, (String) payload);
                WorkDatabase database = (WorkDatabase) owner;
                database.assertNotSuspendingTransaction();
                Cursor cursor = database.query(query, null);
                java.util.List<String> ids;
                try {
                    // The ids are copied out, and the cursor and query are released in the finally
                    // block before any cancellation runs, so no cursor stays open while work is
                    // cancelled.
                    ids = new ArrayList<String>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                for (String id : ids) {
                    // Each match is cancelled synchronously on this thread through the manager in
                    // extra.
                    CancelWorkRunnable.forId(UUID.fromString(id), (WorkManagerImpl) extra).run();
                }
            }
            break;
            case 7: {
                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) payload;
                Lambda ccb = (Lambda) extra;
                // Once the flag is set, the completer is left untouched. Otherwise the future gets
                // the function's result, or any throwable it raises.
                if (!((AtomicBoolean) owner).get()) {
                    try {
                        completer.set(((Function0) ccb).invoke());
                    } catch (Throwable t) {
                        completer.setException(t);
                    }
                }
            }
            break;

            default:
                WhisperInputMethodService wims = (WhisperInputMethodService) owner;
                // Loading is marked finished before any check, whether or not the load succeeded.
                wims.modelLoading = false;
                AudioStream als = (AudioStream) extra;
                String newModelName = (String) payload;
                if (als == null) {
                    android.util.Log.e("WhisperInputMethodService", "Model load failed: " + newModelName);
                    // On failure, the input state becomes 1 unless it is currently 2, and a status
                    // message is shown.
                    if (wims.inputState != 2) {
                        wims.setInputState(1);
                    }
                    wims.showStatus(R.string.model_anai, true);
                } else if (newModelName.equals(wims.selectedModel.name)) {
                    wims.engine = als;
                    wims.loadedModelId = newModelName;
                    wims.engine.listener = new StreamStateListener(wims, als);
                    wims.setInputState(1);
                }
        }
    }
}
