/*
 * Tests the recognition chain under Robolectric: synthetic PCM is fed to the host's microphone, an
 * AudioRecorder streams it into an AudioStream built by AudioFactory, and a Screen listener
 * collects statuses and non-empty texts. A recorder status of "Recording done...!" or "Recording
 * error..." closes the stream's input, after which the stream reports its processing statuses.
 * Tests wait for a given status by polling and then compare lists, where each voiced run is
 * expected as a "speech N.N seconds" text.
 */
package speech.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.quadalor.host.AppHost;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import recorder.TranscriptionListener;
import speech.transcript.TranscriptionResult;

/** The recognition spine: microphone, recorder and VAD, session, engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    /**
     * Samples per second of the generated PCM, so 0.5 s is 8000 samples or 16000 bytes.
     */
    private static final int RATE = 16000;

    /** What a screen sees of a session: status texts and the texts of the results, in order. */
    static final class Screen implements TranscriptionListener {
        /**
         * Synchronized so the test thread can read these lists while callbacks add to them.
         */
        final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
        final List<String> texts = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void reportStatus(String status) {
            statuses.add(status);
        }

        @Override
        public void onTranscriptionResult(TranscriptionResult result) {
            // Empty results are dropped, so a silent chunk leaves no entry in texts.
            if (!result.text.isEmpty()) {
                texts.add(result.text);
            }
        }

        void await(String status) throws InterruptedException {
            // Polls for up to 500 × 20 ms, about 10 s, and the assertion lists the statuses that
            // were seen on timeout.
            for (int i = 0; i < 500 && !statuses.contains(status); i++) {
                Thread.sleep(20);
            }
            assertTrue("no \"" + status + "\" in " + statuses, statuses.contains(status));
        }
    }

    /** 16-bit PCM: for each pair of numbers, that many seconds of silence, then of a voiced tone with harmonics. */
    public static byte[] speech(double... seconds) {
        // Sizes the buffer from the rounded sample count of each part; speech(0.3, 0.5) gives 4800
        // + 8000 = 12800 samples, or 25600 bytes.
        int total = 0;
        for (double s : seconds) {
            total += (int) Math.round(s * RATE);
        }
        byte[] pcm = new byte[2 * total];
        int i = 0;
        for (int part = 0; part < seconds.length; part++) {
            for (int n = (int) Math.round(seconds[part] * RATE); n > 0; n--, i++) {
                // The time comes from the running sample index, so the tone keeps its phase across
                // voiced parts.
                double t = (double) i / RATE;
                // Even-indexed parts are silent and odd-indexed parts are voiced; the peak stays
                // below 0.2 × 1.75 = 0.35 of full scale, so the cast to short never overflows.
                double v = part % 2 == 0 ? 0 : 0.2 * (Math.sin(2 * Math.PI * 200 * t)
                        + 0.5 * Math.sin(2 * Math.PI * 400 * t) + 0.25 * Math.sin(2 * Math.PI * 600 * t));
                short s = (short) (v * 32767);
                // Little-endian: low byte first, then the high byte.
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    /** Wires a recorder to a session as the dictation screen does and records until the fed audio has been heard. */
    static void dictate(AudioStream stream, Screen screen, byte[] pcm, String last) throws InterruptedException {
        Application app = AppHost.app();
        AppHost.grantMicrophone();
        AppHost.feedMicrophone(pcm);
        AudioRecorder recorder = new AudioRecorder(app);
        recorder.audioSink = stream::write;
        // Closing the stream's input on either end status lets the stream finish its last chunk
        // and report its processing end.
        recorder.statusListener = status -> {
            screen.reportStatus(status);
            if (status.equals("Recording done...!") || status.equals("Recording error...")) {
                stream.finishInput();
            }
        };
        recorder.start();
        // Records for a second before asking it to stop; await then waits for the final status the
        // test names.
        Thread.sleep(1000);
        recorder.stopRecording();
        screen.await(last);
        recorder.shutdown();
    }

    static File model(String name, String content) throws Exception {
        File file = new File(AppHost.app().getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void speechIsTranscribedChunkByChunkAtThePauses() throws Exception {
        AudioStream stream = AudioFactory.createEngine(AppHost.app(), model("ggml-tiny.bin", "ggml"), null, true);
        Screen screen = new Screen();
        stream.listener = screen;

        // Silence and voice alternate, so three voiced runs of 0.5, 0.7 and 0.9 s, separated by
        // 0.8 s pauses, are expected as three texts in order.
        dictate(stream, screen, speech(0.3, 0.5, 0.8, 0.7, 0.8, 0.9, 0.8), "Processing done...!");

        assertEquals(List.of("speech 0.5 seconds", "speech 0.7 seconds", "speech 0.9 seconds"), screen.texts);
        assertTrue(screen.statuses.containsAll(List.of("Recording...", "Processing...", "Recording done...!")));
        assertFalse(stream.isBusy());
        stream.release();
    }

    @Test
    public void aCaptureStartedAsTheLastOneStopsByItselfRecordsToo() throws Exception {
        AppHost.grantMicrophone();
        AppHost.feedMicrophone(speech(0.3, 0.6));
        AudioRecorder recorder = new AudioRecorder(AppHost.app());
        recorder.audioSink = pcm -> { };
        // With 0.8 s of allowed silence, the capture ends after the 0.6 s tone without a stop
        // call.
        recorder.maxSilence = 0.8f;
        Screen screen = new Screen();
        recorder.statusListener = status -> {
            screen.reportStatus(status);
            // the next dictation starts as soon as the first one has ended by itself
            if (status.equals("Recording done...!") && screen.statuses.size() == 2) recorder.start();
        };
        recorder.start();
        // Waits up to 300 × 20 ms for the four statuses of two captures.
        for (int i = 0; i < 300 && screen.statuses.size() < 4; i++) Thread.sleep(20);
        assertEquals(List.of("Recording...", "Recording done...!", "Recording...", "Recording done...!"), screen.statuses);
        recorder.shutdown();
    }

    @Test
    public void silenceYieldsNoText() throws Exception {
        AudioStream stream = AudioFactory.createEngine(AppHost.app(), model("ggml-tiny.bin", "ggml"), null, true);
        Screen screen = new Screen();
        stream.listener = screen;

        // 1.5 s of silence only; the recorder is expected to report an error and nothing else.
        dictate(stream, screen, speech(1.5), "Recording error...");

        assertEquals(List.of("Recording error..."), screen.statuses);
        assertTrue(screen.texts.isEmpty());
        stream.release();
    }

    @Test
    public void aModelThatCannotBeLoadedIsReported() throws Exception {
        // A model file that does not exist yields no engine at all.
        assertNull(AudioFactory.createEngine(AppHost.app(), new File(AppHost.app().getFilesDir(), "missing.bin"), null, true));

        // An empty model file still yields a stream, but loading fails once the first chunk is
        // processed.
        AudioStream stream = AudioFactory.createEngine(AppHost.app(), model("empty.bin", ""), null, true);
        Screen screen = new Screen();
        stream.listener = screen;
        stream.write(speech(0, 0.5));
        stream.finishInput();
        screen.await("Processing done...!");

        assertEquals(List.of("Processing...", "Model initialization failed...", "Processing done...!"), screen.statuses);
        assertTrue(screen.texts.isEmpty());
        stream.release();
    }

    @Test
    public void sherpaModelDirectoryIsTranscribedBySherpa() throws Exception {
        File dir = new File(AppHost.app().getFilesDir(), "sherpa-gigaam-ru");
        dir.mkdirs();
        // A one-byte model file, without tokens.txt, is enough for the factory to choose this
        // engine.
        Files.write(new File(dir, "model.int8.onnx").toPath(), new byte[] {1});
        AudioStream stream = AudioFactory.createEngine(AppHost.app(), dir, null, true);
        Screen screen = new Screen();
        stream.listener = screen;

        // Without tokens.txt the model cannot be loaded; once it is there, the next chunk loads it.
        stream.write(speech(0, 0.4));
        screen.await("Model initialization failed...");
        Files.write(new File(dir, "tokens.txt").toPath(), new byte[] {1});
        stream.write(speech(0, 0.6));
        stream.finishInput();
        screen.await("Processing done...!");

        // The first 0.4 s chunk failed to load and gave no text, so only the 0.6 s chunk is
        // transcribed.
        assertEquals(List.of("speech 0.6 seconds"), screen.texts);
        stream.release();
    }
}
