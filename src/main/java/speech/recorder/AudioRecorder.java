package speech.recorder;

import app.dictation.DictationHelper;
import app.language.LoopTask;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import com.k2fsa.sherpa.onnx.Vad;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Captures audio on its own persistent worker thread so every start() reuses the same
 * thread rather than forking a new one per dictation.
 *
 * Two capture modes:
 *  - one-shot block (no audio sink set): up to MAX_SECONDS of PCM (30 s with VAD enabled) is
 *    stored as a single blob
 *  - continuous VAD (audio sink set): audio is handed to the sink in chunks at speech pauses
 *
 * The VAD stays a single persistent engine; it's torn down only when the threshold knobs change.
 */
public final class AudioRecorder {
    /**
     * Sample rate in Hz for every capture; the byte-size constants below are derived from it.
     */
    private static final int RATE = 16000;

    public final ContextWrapper context;

    public final AtomicBoolean recording = new AtomicBoolean(false);
    public final ReentrantLock lock = new ReentrantLock();
    public final Condition condition = lock.newCondition();
    public final Thread worker;
    public final Object monitor = new Object();
    public boolean finished = true;

    public volatile boolean shutdown = false;
    public volatile boolean startRequested = false;
    public boolean vadEnabled = false;
    public volatile int captureSeconds = 120;

    public AudioSink audioSink;
    public StatusListener statusListener;
    public LevelListener levelListener;

    private static final int SOCK_SIZE_AUDIO = 2;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int MAX_SECONDS = 120;
    /**
     * 0.2 s of audio: 16000 / 5 * 2 = 6400 bytes; anything shorter counts as a failed capture.
     */
    private static final int MIN_RECORD_BYTES = RATE / 5 * SOCK_SIZE_AUDIO;
    private static final int LEVEL_SCALE = 4; // scales RMS before clamping to 0..1
    // bytes per read: 30 ms of 16 kHz mono PCM
    private static final int READ_FRAMES = 960;
    private static final int AUDIOSOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
    private static final int STATUS_DELAY_MS = 3000; // how long awaitFinished() waits for the capture to wind down
    // in continuous VAD mode a buffer this large (28 s) is emitted even without a speech pause
    private static final int MAX_BLOB_BYTES = 28 * RATE * SOCK_SIZE_AUDIO;

    public DictationHelper targetVad = null;
    public float minSilence = Float.NaN;
    public float minSpeech = Float.NaN;


    public AudioRecorder(ContextWrapper context) {
        this.context = context;
        worker = new Thread(new LoopTask(20, this));
        worker.start();
    }

    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;

    /**
     * True means focus is deferred until speech is first heard in continuous mode, and audio
     * before that is not emitted.
     */
    public volatile boolean deferFocus = true;
    public volatile float maxSilence = 0f; // 0 disables the cap
    public final void releaseFocus() {
        final AudioManager audioManager = this.audioManager;
        if (audioManager != null && focusRequest != null) {
            try {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } catch (Exception ignored) {
            }
        }

        // Cleared even if abandoning threw, so a later capture never abandons a stale request.
        this.audioManager = null;
        focusRequest = null;
    }

    public final ArrayList<AudioEffect> effects = new ArrayList<>();
    /**
     * Effects are best-effort: either may be unavailable or fail to create, and the capture
     * proceeds without them.
     */
    public final void attachEffects(AudioRecord record){
        try {
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl agc = AutomaticGainControl.create(record.getAudioSessionId());
                if (agc != null) {
                    agc.setEnabled(true);
                    effects.add(agc);
                }
            }
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor ns = NoiseSuppressor.create(record.getAudioSessionId());
                if (ns != null) {
                    ns.setEnabled(true);
                    effects.add(ns);
                }
            }
        } catch (Exception e) {
            Log.w("Recorder", "Attaching AGC/NoiseSuppressor failed", e);
        }
    }

    public final void reportLevel(int read, byte[] data) {
        // At least one full 16-bit sample is needed; the listener is read once per call so it can
        // be cleared between reads.
        final LevelListener listener = levelListener;
        if (listener == null || read < 2) return;
        final int samples = read / SOCK_SIZE_AUDIO;
        long sumSq = 0;
        for (int i = 0; i + 1 < read; i += 2) {
            // Little-endian sample: low byte masked, high byte kept signed so the short is
            // sign-correct.
            final int s = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
            sumSq += (long) s * s;
        }
        // Normalised to 0..1 of full scale; e.g. an RMS of 8192 gives 0.25, scaled to 1.0 and
        // clamped.
        final double rms = Math.sqrt((double) sumSq / samples) / 32768.0;
        double scaled = Math.min(1.0, rms * LEVEL_SCALE);
        listener.onLevel((float) scaled);
    }

    public final void captureFixed() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            notifyStatus(context.getString(2131886464));
            return;
        }

        // The read buffer must hold at least one READ_FRAMES chunk even if the platform minimum is
        // smaller.
        final int minSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING), READ_FRAMES);
        final AudioFormat format = new AudioFormat.Builder()
                .setChannelMask(CHANNEL_MASK)
                .setEncoding(ENCODING)
                .setSampleRate(RATE)
                .build();
        final AudioRecord.Builder builder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(format)
                .setBufferSizeInBytes(minSize);

        AudioRecord audioRecorder = null;
        try {
            // Focus is taken before building the recorder so that a focus loss during start ends
            // the capture.
            acquireFocus();
            // One-shot VAD uses stricter knobs than continuous mode; a change of knobs rebuilds
            // the engine.
            DictationHelper vad = vadEnabled ? obtainVad(0.8f, 0.2f) : null;
            audioRecorder = builder.build();
            attachEffects(audioRecorder);
            audioRecorder.startRecording();

            // the capture window is 30 s in VAD mode, MAX_SECONDS otherwise
            captureSeconds = vadEnabled ? 30 : MAX_SECONDS;

            // 120 s gives 120 * 16000 * 2 = 3840000 bytes; 30 s gives 960000.
            final int cap = captureSeconds * RATE * SOCK_SIZE_AUDIO;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int total = 0;
            boolean heard = false;
            byte[] chunk = new byte[minSize];
            while (recording.get() && total < cap) {
                int read = audioRecorder.read(chunk, 0, READ_FRAMES);
                if (read <= 0) break;
                out.write(chunk, 0, read);
                total += read;
                reportLevel(read, chunk);

                if (vadEnabled) {
                    // A short final read is stored but not fed to the VAD, which expects
                    // fixed-size frames.
                    if (read == READ_FRAMES) {
                        vad.feedAudio(read, chunk);
                        if (((Vad) vad.target).isSpeechDetected()) {
                            if (!heard) notifyStatus("Recording...");
                            heard = true;
                        } else if (heard) {
                            // speech has ended: stop the capture
                            recording.set(false);
                            heard = false;
                        }
                    }
                } else {
                    if (!heard) {
                        notifyStatus("Recording...");
                    }
                    heard = true;
                }
            }
            byte[] audio = out.toByteArray();
            // Published under the class lock so readers on other threads see the whole array.
            synchronized (LastCapture.class){
                LastCapture.latestChunk = audio;
            }
            // Only total bytes decide success, so a long silent capture still reports done.
            if (total > MIN_RECORD_BYTES) {
                if (total >= cap) {
                    notifyStatus("Recording truncated...");
                }
                notifyStatus("Recording done...!");
            } else {
                notifyStatus("Recording error...");
            }
        } finally {
            // VAD mode is one-shot: each capture must set vadEnabled again beforehand.
            vadEnabled = false;
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (Exception ignored) {
                }
                // Release runs even if stop threw, e.g. when startRecording never succeeded.
                audioRecorder.release();
            }
            releaseEffects();
            releaseFocus();
        }
    }

    public final void captureWithVad() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            notifyStatus(context.getString(2131886464));
            // The capture ends here, so its end is reported as for any failed capture.
            notifyStatus("Recording error...");
            return;
        }
        final int minSize = AudioRecord.getMinBufferSize(RATE, CHANNEL_MASK, ENCODING);
        final int bufSize = Math.max(minSize, READ_FRAMES);
        AudioRecord audioRecorder = null;
        try {
            // When focus is deferred it is requested inside the loop instead, on the first speech
            // frame.
            if (!deferFocus) acquireFocus();
            DictationHelper vad = obtainVad(0.4f, 0.1f);
            audioRecorder = new AudioRecord.Builder()
                    .setAudioSource(AUDIOSOURCE)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setChannelMask(CHANNEL_MASK)
                            .setEncoding(ENCODING)
                            .setSampleRate(RATE)
                            .build())
                    .setBufferSizeInBytes(bufSize)
                    .build();
            attachEffects(audioRecorder);
            audioRecorder.startRecording();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] chunk = new byte[READ_FRAMES];
            boolean heard = false;
            boolean pending = false; // speech heard since the last emitted blob
            boolean acquiring = deferFocus;
            int blobs = 0;
            long silentBytes = 0;  // trailing quiet since the last speech frame
            while (recording.get()) {
                int read = audioRecorder.read(chunk, 0, READ_FRAMES);
                if (read <= 0) break;
                out.write(chunk, 0, read);
                reportLevel(read, chunk);

                final boolean newSpeech;
                if (read == READ_FRAMES) {
                    vad.feedAudio(read, chunk);
                    newSpeech = ((Vad) vad.target).isSpeechDetected();
                } else newSpeech = false;

                if (newSpeech) {
                    if (!heard) {
                        // with deferred focus, focus is requested only once speech is detected
                        if(acquiring) acquireFocus();
                        notifyStatus("Recording...");
                        heard = true;
                    }
                    silentBytes = 0;
                    pending = true;
                } else if (heard) {  silentBytes += read; }
                // stop after maxSilence seconds of quiet following speech
                if (maxSilence > 0f && heard && silentBytes > (long) (maxSilence * RATE * SOCK_SIZE_AUDIO)) {
                    recording.set(false);
                }
                // emit the buffer at a speech pause, or once it reaches MAX_BLOB_BYTES
                final boolean pause = pending && !newSpeech;
                final boolean inputsLongerThanLimit = out.size() >= MAX_BLOB_BYTES;
                if (pause || inputsLongerThanLimit) {
                    byte[] pcm = out.toByteArray();
                    int len = pcm.length;
                    // A forced split searches backwards frame by frame over at most the last
                    // second for the lowest-energy frame; len becomes that frame's start.
                    if (inputsLongerThanLimit && !pause && len > 0) {
                        // no pause: split at the quietest frame within the last second
                        len = Math.min(len, pcm.length);

                        int pos = len - (len % 2); // align to a signed 16-bit sample

                        int min  = Math.max(0, pos - Math.max(RATE * SOCK_SIZE_AUDIO, READ_FRAMES));
                        long lowestWeight = Long.MAX_VALUE;
                        // Frames start at pos - 960 and step back by 960, so j + 1 stays inside
                        // the buffer.
                        for (int i = pos - READ_FRAMES; i >= min; i -= READ_FRAMES) {
                            long e = 0;
                            for (int j = i; j < i + READ_FRAMES; j += 2) {
                                long s = (short) ((pcm[j] & 0xFF) | (pcm[j + 1] << 8));
                                e += s * s;
                            }
                            if (e < lowestWeight) { lowestWeight = e; pos = i; }
                        }
                        len = pos;
                    }
                    // In deferred-focus mode audio before the first speech is dropped rather than
                    // emitted.
                    if (heard || !acquiring) {
                        byte[] blob = (len == pcm.length) ? pcm : Arrays.copyOf(pcm, len);
                        audioSink.accept(blob);
                        blobs++;
                    }
                    out.reset();
                    // Bytes after the split point are carried into the next blob, so no audio is
                    // lost across a forced split.
                    if (len < pcm.length) out.write(pcm, len, pcm.length - len);
                    pending = false;
                }
            }
            // emit what is left once the capture ends
            final boolean tailHasSpeech = pending && out.size() > MIN_RECORD_BYTES;
            final boolean tailIsLong = out.size() > 16000; // more than half a second
            final boolean shouldEmit = acquiring
                    ? (tailHasSpeech || tailIsLong)
                    : out.size() > MIN_RECORD_BYTES;
            if ((heard || !acquiring) && shouldEmit) {
                byte[] tail = out.toByteArray();
                audioSink.accept(tail);
                blobs++;
            }
            // Success means at least one blob reached the sink.
            notifyStatus(blobs > 0
                    ? "Recording done...!"
                    : "Recording error...");
        } finally {
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (Exception ignored) {
                }
                audioRecorder.release();
            }
            releaseEffects();
            releaseFocus();
        }
    }


    public final void runLoop() {
        while (!shutdown) {
            lock.lock();
            try {
                // Loops against spurious wakeups; startRequested is consumed under the lock so
                // each start runs one capture.
                while (!startRequested && !shutdown) {
                    condition.await();
                }
                startRequested = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                lock.unlock();
            }
            // Shutdown requested while waiting must not start a capture.
            if (shutdown) return;
            try {
                // The mode is chosen by whether a sink is set when the capture begins.
                if (audioSink != null) {
                    captureWithVad();
                } else {
                    captureFixed();
                }
            } catch (Exception e) {
                Log.e("Recorder", "Recording error...", e);
                notifyStatus("Recording error...");
            } finally {
                // Reset so start()'s compareAndSet can succeed again, even after a failed
                // capture, unless a start came in while this capture was ending: it runs next.
                lock.lock();
                if (!startRequested) recording.set(false);
                lock.unlock();
                synchronized (monitor) {
                    finished = !startRequested;
                    monitor.notifyAll();
                }
            }
        }
    }


    public final void releaseEffects() {
        for (AudioEffect effect : effects) {
            try {
                effect.release();
            } catch (Exception ignored) {
            }
        }
        effects.clear();
    }

    /**
     * Requests exclusive transient audio focus for the capture's duration; losing it ends the
     * capture (see {@link AudioFocusListener}).
     */
    public final void acquireFocus() {
        try {
            final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Transient exclusive focus asks other apps to stay silent for the capture; the
            // listener ends the capture on loss.
            final AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setOnAudioFocusChangeListener(new AudioFocusListener(this))
                    .build();
            // The request result is ignored; capture proceeds even if focus was denied.
            am.requestAudioFocus(request);
            audioManager = am;
            focusRequest = request;
        } catch (Exception e) {
            Log.w("Recorder", "Audio focus request failed", e);
        }
    }

    public final void notifyStatus(String status) {
        StatusListener listener = statusListener;
        if (listener != null) listener.reportStatus(status);
    }

    /** Stops the worker thread and wakes anyone waiting for the capture to finish. */
    public final void shutdown() {
        shutdown = true;
        // end a capture that is in flight
        recording.set(false);
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
        // Interrupt wakes the worker if it is blocked in await; a capture in progress ends through
        // the cleared flag.
        worker.interrupt();
        synchronized (monitor) {
            // don't keep waiters blocked on a capture that may still be draining
            finished = true;
            monitor.notifyAll();
        }
    }

    /** Starts a capture on the worker thread, returning immediately. */
    public final void start() {
        if (shutdown) return;
        // bail out while a capture is still in flight
        if (!recording.compareAndSet(false, true)) return;
        // Set before the worker is signalled so awaitFinished cannot see a stale true.
        synchronized (monitor) {
            finished = false;
        }
        lock.lock();
        try {
            startRequested = true;
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    /** Ends the current capture without waiting for the worker; its status follows on the worker thread. */
    public final void stopRecording() {
        recording.set(false);
    }

    /**
     * Ends the current capture and waits at most STATUS_DELAY_MS for the worker to finish; it
     * returns early on interrupt.
     */
    public final void awaitFinished() {
        recording.set(false);
        synchronized (monitor) {
            long deadline = System.currentTimeMillis() + STATUS_DELAY_MS;
            while (!finished) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                try {
                    monitor.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public final DictationHelper obtainVad(float minSilence, float minSpeech) {
        // tear the engine down only when a knob the streamed VAD depends on has actually changed,
        // not on every recording; an unchanged setup reuses the persistent engine.
        DictationHelper current = targetVad;
        // NaN stored knobs never compare equal, but targetVad is null before the first use, so no
        // release happens.
        if (current != null && (this.minSilence != minSilence || this.minSpeech != minSpeech)) {
            ((Vad) current.target).release();
            targetVad = null;
        }
        DictationHelper existing = targetVad;
        if (existing == null) {
            targetVad = new DictationHelper(context, minSilence, minSpeech);
            this.minSilence = minSilence;
            this.minSpeech = minSpeech;
        } else {
            ((Vad) existing.target).reset();
        }
        return targetVad;
    }
}
