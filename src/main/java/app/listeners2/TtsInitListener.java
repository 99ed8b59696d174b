/*
 * Speaks a given text once MainActivity's TextToSpeech engine has finished starting. A failed
 * start shows one toast, and an unusable US English language shows another. Otherwise the text is
 * spoken at once, flushing anything already queued.
 */
package app.listeners2;

import android.speech.tts.TextToSpeech;

import com.quadalor.MainActivity;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;
    public final String text;

    public TtsInitListener(MainActivity mainActivity, String str) {
        this.activity = mainActivity;
        this.text = str;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int i) {
        MainActivity mainActivity = this.activity;
        if (i != 0) {
            int zero = MainActivity.DEFAULT_ZERO;
            mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 6));
            return;
        }
        int language = mainActivity.tts.setLanguage(Locale.US);
        // setLanguage returns -1 for missing language data and -2 for an unsupported language;
        // both mean nothing is spoken.
        if (language == -1 || language == -2) {
            mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 5));
        } else {
            mainActivity.tts.speak(this.text, 0, null, null);
        }
    }
}
