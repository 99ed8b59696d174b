/*
 * Exercises the speech recognizer from outside, through AppHost: a recognition request to
 * WhisperRecognitionService, the WhisperRecognizeActivity sheet, its settings screen and the
 * quick-settings tile. Each test first sets up the device state it needs, such as an installed
 * model, the microphone grant and the PCM bytes the microphone will deliver. Only then does it
 * start the request or screen, since the service and sheet read that state when they begin.
 * Results are checked as the ordered report strings a caller receives, the toast the user sees,
 * the sheet's described screen and its result intent. Preferences written through AudioFactory
 * carry options such as Simplified Chinese output and the record mode into the code under test.
 */
package com.quadalor.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;

import com.quadalor.WhisperRecognitionService;
import com.quadalor.WhisperRecognitionServiceSettingsActivity;
import com.quadalor.WhisperRecognizeActivity;
import com.quadalor.WhisperTileService;
import com.quadalor.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speech.recorder.AudioFactory;

/** The system speech recognizer as other apps and the user meet it: the service, the recognize sheet, its settings, the tile. */
@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {
    /**
     * Every test uses this one intent and none adds extras, so each request runs with the
     * recognizer's defaults.
     */
    private static final Intent ASK = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

    /** One second of a loud tone at 16 kHz, as 16-bit PCM: the stand-in engine hears "speech 1.0 seconds". */
    private static byte[] speech() {
        // 16000 samples of 2 bytes each give one second at 16 kHz, or 32000 bytes.
        byte[] pcm = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            // A 440 Hz sine scaled to 10000 stays inside the short range, so the cast never wraps.
            // For example, sample 4 is 10000·sin(2π·440·4/16000) = 10000·sin(0.691) ≈ 6374.
            short s = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            // Little-endian order puts the low byte first: 6374 is 0x18E6, so pcm[8] is 0xE6 and
            // pcm[9] is 0x18.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Test
    public void anotherAppAsksTheRecognizerForSpeech() throws Exception {
        // The model and the grant are in place before the request starts.
        AppHost.installModel("tflite-base-en");
        AppHost.grantMicrophone();
        AppHost.feedMicrophone(speech());
        // The reports are compared as one ordered list, so a missing, extra or reordered callback
        // fails the test.
        AppHost.SpeechRequest request = AppHost.askForSpeech(WhisperRecognitionService.class, ASK);
        assertEquals(Arrays.asList("ready", "beginning of speech", "end of speech", "results [speech 1.0 seconds]"),
                request.awaitEnd(10000));
        // While the recording is transcribed, the user sees a toast.
        assertEquals("Transcribing, give it a moment…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRecognizerReportsWhyItHasNoText() throws Exception {
        // The microphone is fed empty input for every request in this test.
        AppHost.feedMicrophone(new byte[0]);
        // no model: the caller hears that the language is not available, the user sees why
        assertEquals(List.of("error 13"), AppHost.askForSpeech(WhisperRecognitionService.class, ASK).awaitEnd(1000));
        assertEquals("No speech model is installed. Open Voice dictation to download one.", ShadowToast.getTextOfLatestToast());

        AppHost.installModel("tflite-base-en");
        // no microphone permission
        assertEquals(List.of("ready", "error 9"), AppHost.askForSpeech(WhisperRecognitionService.class, ASK).awaitEnd(3000));
        assertEquals("Microphone permission is missing.", ShadowToast.getTextOfLatestToast());

        // only silence, and the app does not stop listening: no speech, after 5 s
        AppHost.grantMicrophone();
        AppHost.SpeechRequest request = AppHost.askForSpeech(WhisperRecognitionService.class, ASK);
        // The 8 s limit leaves room above the 5 s no-speech wait before error 6 arrives.
        assertEquals(List.of("ready", "error 6"), request.awaitEnd(8000));

        // cancelled: nothing more is reported
        request = AppHost.askForSpeech(WhisperRecognitionService.class, ASK);
        // The request is cancelled right after it starts. The 500 ms wait gives any late callback
        // time to arrive, so only the first ready may be recorded.
        request.cancel();
        AppHost.waitFor(500);
        assertEquals(List.of("ready"), request.reports);
    }

    @Test
    public void speechThatStartsWithinTheWaitIsNotCut() throws Exception {
        AppHost.installModel("tflite-base-en");
        AppHost.grantMicrophone();
        // The buffer holds 7 s in all, 224000 bytes: 4 s of zero bytes followed by 3 s of tone.
        byte[] late = new byte[4 * 32000 + 3 * 32000]; // 4 s of silence, then 3 s of speech
        // The tone is copied to byte offsets 128000, 160000 and 192000, which are seconds 4, 5 and
        // 6.
        for (int i = 0; i < 3; i++) System.arraycopy(speech(), 0, late, (4 + i) * 32000, 32000);
        AppHost.feedMicrophone(late, true);
        AppHost.SpeechRequest request = AppHost.askForSpeech(WhisperRecognitionService.class, ASK);
        // Only the last report is checked, and it must cover all 3 s. This shows that the silence
        // before the speech did not end listening early. The 15 s limit covers the 7 s of input
        // plus transcription.
        assertEquals("results [speech 3.0 seconds]", request.awaitEnd(15000).get(request.reports.size() - 1));
    }

    @Test
    public void theRecognizeSheetReturnsWhatTheUserSaid() throws Exception {
        AppHost.installModel("tflite-base-en");
        AppHost.grantMicrophone();
        AppHost.feedMicrophone(speech());
        WhisperRecognizeActivity sheet = AppHost.launch(WhisperRecognizeActivity.class, ASK);
        AppHost.waitFor(300);
        // Before any touch, the sheet shows its idle prompt.
        assertTrue(AppHost.describe(sheet).contains("\"Press the microphone and speak\""));

        // The press and the release are 1 s apart. The second of tone fed above is what gets
        // transcribed.
        AppHost.touch(sheet, "mic_button", MotionEvent.ACTION_DOWN); // the default record mode: hold to talk
        AppHost.waitFor(1000);
        AppHost.touch(sheet, "mic_button", MotionEvent.ACTION_UP);
        // This wait gives the transcription time to finish before the screen is read.
        AppHost.waitFor(1000);
        String screen = AppHost.describe(sheet);
        assertTrue(screen, screen.contains("#result_text \"speech 1.0 seconds\""));
        assertTrue(screen, screen.contains("\"Check the text, then send it\""));

        // the recognizer's Simplified Chinese setting on, and the user adds to the text
        AudioFactory.getPreferences(AppHost.app()).edit().putBoolean("RecognitionServiceSimpleChinese", true).commit();
        // The setting is turned on only after the transcript is shown, yet the user's typed
        // addition comes back converted. So the conversion is applied to the field's whole text at
        // send time.
        sheet.resultText.append("，謝謝");
        AppHost.tap(sheet, "send_button");
        assertTrue(sheet.isFinishing());
        // The result intent holds a single entry in EXTRA_RESULTS, as a caller of
        // ACTION_RECOGNIZE_SPEECH reads it.
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        assertEquals(List.of("speech 1.0 seconds，谢谢"),
                shadowOf(sheet).getResultIntent().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
    }

    @Test
    public void theSheetWithoutModelOrMicrophone() throws Exception {
        WhisperRecognizeActivity sheet = AppHost.launch(WhisperRecognizeActivity.class, ASK);
        AppHost.waitFor(300);
        String screen = AppHost.describe(sheet);
        // Without a model, the sheet explains why and disables the mic button.
        assertTrue(screen, screen.contains("\"The model could not be loaded.\""));
        assertFalse(sheet.findViewById(com.quadalor.R.id.mic_button).isEnabled());

        // the "auto" record mode listens at once, if it may use the microphone
        AppHost.installModel("tflite-base-en");
        // commit writes the value synchronously, so it is stored before the next launch reads it.
        AudioFactory.getPreferences(AppHost.app()).edit().putString("recordMode", "auto").commit();
        sheet = AppHost.launch(WhisperRecognizeActivity.class, ASK);
        AppHost.waitFor(300);
        // In auto mode the sheet tries to record on launch. Without the grant it shows the toast,
        // and the recorder's flag stays false.
        assertEquals("Microphone permission is missing.", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.recorder.recording.get());
    }

    @Test
    public void theRecognizerSettingsToggleTheirSwitch() {
        WhisperRecognitionServiceSettingsActivity settings = AppHost.launch(WhisperRecognitionServiceSettingsActivity.class, null);
        AppHost.tap(settings, "simple_chinese_switch");
        // One tap turns the option on under the same key that the sheet reads.
        assertTrue(AudioFactory.getPreferences(AppHost.app()).getBoolean("RecognitionServiceSimpleChinese", false));
        settings = AppHost.launch(WhisperRecognitionServiceSettingsActivity.class, null);
        // A fresh launch reads the stored value back into the switch.
        assertTrue(AppHost.describe(settings).contains("\"Simplified Chinese\" [on]"));

        ArrayList<View> back = new ArrayList<>();
        // The back control is found by its content description "Back"; get(0) throws if nothing
        // matches.
        settings.getWindow().getDecorView().findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        back.get(0).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theTileOpensTheRecognizeSheet() throws Exception {
        // Tapping the tile starts the sheet with the same recognize-speech action that other apps
        // use.
        Intent started = AppHost.tapTile(WhisperTileService.class);
        assertEquals(WhisperRecognizeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
    }
}
