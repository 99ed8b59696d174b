package speech.recorder;

import app.language.LoopTask;
import app.model.ModelOptions;
import recorder.TranscriptionListener;
import speech.transcript.TranscriptionResult;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A recognition session on one model: PCM blobs are queued by write() and transcribed one at a time on the session's
 * worker thread (LoopTask 21), which hands each result and the status texts to the listener. The model is loaded on
 * the worker when the first chunk arrives.
 *
 * Status texts (the screens match them exactly): "Processing..." for each queued blob, "Processing done...!" once the
 * input is finished and every chunk transcribed, "Transcription failed..." for a chunk the engine could not
 * transcribe, "Model initialization failed..." when the model cannot be loaded, and
 * "Engine not initialized or file path not set" for audio that reaches a released session.
 */
public final class AudioStream {
    // Worker state, read and written by LoopTask 21.
    public final ReentrantLock lock = new ReentrantLock();
    public final Condition condition = lock.newCondition();
    /** Set under the lock to wake the worker. */
    public boolean signaled = false;
    /** A session is open: blobs have been written and not all results delivered. */
    public volatile boolean processing = false;
    /** More input may come; finishInput() clears it. */
    public volatile boolean keepGoing = false;
    /** Transcribe LastCapture once more outside a session. */
    public volatile boolean restart = false;
    public final Queue<byte[]> queue = new ConcurrentLinkedQueue<>();
    /** The chunk handed to the engine last; cleared when the session ends. */
    public volatile Object pending = null;
    public final AtomicBoolean busy = new AtomicBoolean(false);

    public volatile TranscriptionListener listener;
    /** The app that the text is for, or null. */
    public volatile String targetPackage;

    public final TranscriptionEngine engine;
    public final File model;
    public final File companion;
    public final boolean multilingual;
    /** 1 = translate to English, 2 = transcribe. */
    public volatile int mode = 2;
    /** A language token (LanguageEntry.languageId) or -1 to detect the language. */
    public volatile int language = -1;
    public volatile boolean released = false;
    public final Thread worker;

    public AudioStream(TranscriptionEngine engine, File model, File companion, boolean multilingual) {
        this.engine = engine;
        this.model = model;
        this.companion = companion;
        this.multilingual = multilingual;
        // Each session owns a thread from here on, until release() interrupts it.
        worker = new Thread(new LoopTask(21, this), "AudioStream");
        worker.start();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    /** Queues a blob of 16 kHz mono 16-bit PCM for transcription. */
    public void write(byte[] pcm) {
        // A released session never queues audio again; the status tells the listener why no text
        // comes back.
        if (released) {
            report("Engine not initialized or file path not set");
            return;
        }
        // Queued before the flags and the signal, so a woken worker finds the blob.
        queue.add(pcm);
        // Set on every write, so a write after finishInput() reopens the input.
        keepGoing = true;
        processing = true;
        busy.set(true);
        report("Processing...");
        signal();
    }

    /** No more input: once the queue is drained the worker reports "Processing done...!". */
    public void finishInput() {
        // Cleared before the signal, so the woken worker sees that no more input comes.
        keepGoing = false;
        signal();
    }

    private void signal() {
        lock.lock();
        try {
            // The flag keeps the wake-up for a worker that is not waiting at this moment;
            // condition.signal() alone would be lost then.
            signaled = true;
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    /** Transcribes LastCapture (the chunk the worker just took) and hands the result to the listener. */
    public void drain() {
        // The chunk the worker published; null means there is nothing to transcribe.
        byte[] pcm = LastCapture.get();
        if (pcm == null) {
            return;
        }
        pending = pcm;
        // The model is loaded here on the worker, not when the session is created. A failed load
        // drops this chunk: no result reaches the listener.
        if (!engine.isReady()) {
            boolean loaded;
            try {
                loaded = engine.initModel(new ModelOptions(multilingual), model, companion);
            } catch (IOException e) {
                Log.w("Whisper", "Model initialization failed", e);
                loaded = false;
            }
            if (!loaded) {
                report("Model initialization failed...");
                return;
            }
        }
        TranscriptionResult result = engine.transcribe(pcm, mode, language);
        // A failed result is still passed to the listener after the status.
        if (result.failed) {
            report("Transcription failed...");
        }
        // Read once into a local, so a listener swapped on another thread cannot become null
        // between the check and the call.
        TranscriptionListener l = listener;
        if (l != null) {
            l.onTranscriptionResult(result);
        }
    }

    public void report(String status) {
        TranscriptionListener l = listener;
        if (l != null) {
            l.reportStatus(status);
        }
    }

    /** Back to idle: queued audio is dropped. */
    public void reset() {
        // Clearing busy makes isFinished() true once keepGoing is false too. A chunk already with
        // the engine is not stopped here; shutdown() does that.
        queue.clear();
        keepGoing = false;
        processing = false;
        pending = null;
        busy.set(false);
    }

    /** Ends the session: queued audio is dropped and a running transcription stopped; the model stays loaded. */
    public void shutdown() {
        reset();
        // The queue is cleared before the cancel, so after the running chunk stops the worker
        // finds nothing more to take.
        engine.cancel();
    }

    /** Ends the session and the worker and frees the model. */
    public void release() {
        // Set first so writes during the teardown are refused instead of queued.
        released = true;
        shutdown();
        // Interrupting wakes a worker blocked on the condition; the engine is freed after.
        worker.interrupt();
        engine.release();
    }

    /** Blobs are queued or being transcribed. */
    public boolean isBusy() {
        return busy.get();
    }

    /** The input was finished and every chunk transcribed. */
    public boolean isFinished() {
        // Needs both no more input expected and nothing queued or in the engine; a session never
        // written to also counts as finished.
        return !keepGoing && !busy.get();
    }

    /** The session was released. */
    public boolean isClosed() {
        return released;
    }
}
