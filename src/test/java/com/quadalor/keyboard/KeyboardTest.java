/*
 * Robolectric tests that drive the voice keyboard service against an EditText in a launched host
 * activity, the way a user would, through keys, the mic button, dock popups and fed microphone
 * audio. Each test writes its settings to the shared preferences first, then calls open, which
 * sets the field's input type and starts the service on it. The helpers find dock keys by their
 * PhraseEntry tag, dispatch touches, read popup rows, and poll with waitUntil for work that
 * finishes on other threads. The keyboard instance is kept in a field so tearDown can destroy it
 * after each test.
 */
package com.quadalor.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quadalor.DownloadActivity;
import com.google.android.material.color.MaterialColors;
import com.quadalor.WhisperInputMethodService;
import com.quadalor.ime.DockKeyRing;
import com.quadalor.host.AppHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;

import app.language.LanguageEntry;
import app.listeners.HistoryEntry;
import app.listeners.HistoryRepository;
import app.model.ModelFile;
import app.model.ModelRegistry;
import keyboard.dock.PhraseEntry;
import speech.recorder.AudioFactory;
import speech.recorder.AudioStream;
import speech.recorder.RecognitionTest;

/** The voice keyboard on a text field of another app, used as a user would: keys, the mic, popups, audio. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /**
     * Plain text with sentence capitalisation; the tests rely on this when they expect the first
     * dictated word of an empty field to start with a capital letter.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    /**
     * Looked up with findViewById in the keyboard's root view to reach the view group that holds
     * the dock keys; one test casts it to DockKeyRing.
     */
    private static final int DOCK_KEYS = 2131362020;

    private SharedPreferences prefs;
    private EditText field;
    private WhisperInputMethodService ime;

    /**
     * Marks the dock tour as done so that it does not cover the dock in other tests;
     * theFirstOpeningShowsATourOfTheDock removes the flag again. The base model is installed
     * before the host activity exists, so every test starts with a model on disk.
     */
    @Before
    public void setUp() throws IOException {
        prefs = AudioFactory.getPreferences(AppHost.app());
        prefs.edit().putBoolean("dockCoachDone", true).commit();
        install("tflite-base-topworld");
        Activity host = AppHost.launch(Activity.class, null);
        field = new EditText(host);
        host.setContentView(field);
        field.requestFocus();
    }

    @After
    public void tearDown() {
        // ime stays null when a test never calls open, so there is nothing to destroy.
        if (ime != null) {
            ime.onDestroy();
        }
    }

    /** Puts the model's files where a finished download leaves them. */
    private static void install(String name) throws IOException {
        // Writes the bytes of "model" into every file the registry lists for that name, inside the
        // app's external files directory, which is the directory
        // withoutAModelTheKeyboardSendsTheUserToTheWizard empties.
        File dir = AppHost.app().getExternalFilesDir(null);
        for (ModelFile file : ModelRegistry.find(name).files) {
            Files.write(new File(dir, file.fileName).toPath(), "model".getBytes());
        }
    }

    /**
     * The input type has to be set before the keyboard starts, so that the editor info the service
     * receives already carries it; the password test depends on this.
     */
    private WhisperInputMethodService open(int inputType) {
        field.setInputType(inputType);
        ime = AppHost.startKeyboard(WhisperInputMethodService.class, field, "com.example.notes");
        return ime;
    }

    /**
     * Grants the microphone and queues the audio that RecognitionTest.speech builds from the given
     * lengths in seconds.
     */
    private static void speak(double... seconds) {
        AppHost.grantMicrophone();
        AppHost.feedMicrophone(RecognitionTest.speech(seconds));
    }

    /**
     * Tags are compared by identity, so a key matches only if its tag is the same PhraseEntry
     * object; when no key matches, the test fails with the missing entry in the message.
     */
    private View key(PhraseEntry entry) {
        ViewGroup ring = ime.rootView.findViewById(DOCK_KEYS);
        for (int i = 0; i < ring.getChildCount(); i++) {
            if (ring.getChildAt(i).getTag() == entry) {
                return ring.getChildAt(i);
            }
        }
        throw new AssertionError("no key " + entry);
    }

    /**
     * Lists the tags of the dock keys from left to right in child order, so tests can compare the
     * whole arrangement in one assertion.
     */
    private List<PhraseEntry> keys() {
        ViewGroup ring = ime.rootView.findViewById(DOCK_KEYS);
        List<PhraseEntry> keys = new ArrayList<>();
        for (int i = 0; i < ring.getChildCount(); i++) {
            keys.add((PhraseEntry) ring.getChildAt(i).getTag());
        }
        return keys;
    }

    /**
     * The event is recycled right after it is dispatched, and idle then runs whatever the touch
     * posted before the caller goes on to check the result.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        AppHost.idle();
    }

    /**
     * A DOWN and then an UP at (1, 1), each followed by an idle step, so press and release are
     * handled separately as a real tap would be.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /** The texts of the rows of the open dock popup. */
    private List<String> popup() {
        // The popup's content view holds the list of rows as its first child, and each row is a
        // TextView.
        ViewGroup list = (ViewGroup) ((ViewGroup) ime.dockPopup.getContentView()).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * A label that is not in the popup gives index -1; getChildAt then returns null and the click
     * throws a NullPointerException.
     */
    private void choose(String row) {
        ViewGroup list = (ViewGroup) ((ViewGroup) ime.dockPopup.getContentView()).getChildAt(0);
        list.getChildAt(popup().indexOf(row)).performClick();
        AppHost.idle();
    }

    /**
     * Polls up to 400 times with 25 ms waits, 10,000 ms in total, and asserts once more at the end
     * so that a timeout fails with the name of the condition.
     */
    private static void waitUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            AppHost.waitFor(25);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private String status() {
        return ime.statusText.getText().toString();
    }

    private String text() {
        return field.getText().toString();
    }

    /**
     * The dock keys follow the comma-separated dockActions list in order. With "space,enter,del",
     * the compact size shows SPACE and ENTER, and DEL moves to overflowActions.
     */
    @Test
    public void theKeyboardOpensWithTheUsersKeysAndItsModel() {
        prefs.edit().putString("dockActions", "space,enter,del").commit();
        AppHost.grantMicrophone();
        open(TEXT);

        assertEquals(List.of(PhraseEntry.SPACE, PhraseEntry.ENTER, PhraseEntry.DEL), keys());
        assertEquals("Enter", key(PhraseEntry.ENTER).getContentDescription());
        assertEquals("Hold the mic to dictate", status());
        assertTrue(WhisperInputMethodService.isServiceActive);
        // the dictation bubble stays hidden while the keyboard shows
        assertTrue(com.quadalor.overlay.DictationOverlayService.overlayVisible);
        assertEquals("tflite-base-topworld", ime.loadedModelId);
        // The model itself is read with the first audio, on the session's own thread.
        assertFalse(ime.engine.engine.isReady());

        // Another dock size makes the view again when the keyboard opens next.
        View big = ime.rootView;
        // Hiding the window clears isServiceActive; the dockSize change written in between takes
        // effect only on the next showWindow, which builds a new root view.
        ime.hideWindow();
        assertFalse(WhisperInputMethodService.isServiceActive);
        assertFalse(com.quadalor.overlay.DictationOverlayService.overlayVisible);
        prefs.edit().putString("dockSize", "compact").commit();
        ime.showWindow(true);
        assertNotSame(big, ime.rootView);
        // The narrow dock shows the keys that fit and keeps the others for when it is big again.
        assertEquals(List.of(PhraseEntry.SPACE, PhraseEntry.ENTER), keys());
        assertEquals(List.of(PhraseEntry.DEL), ime.overflowActions);
    }

    /**
     * Every file in the external files directory is deleted, including the ones setUp installed,
     * so the keyboard finds no model. The wizard is started from the service and not from an
     * activity, which is why Android requires FLAG_ACTIVITY_NEW_TASK on the intent; no engine is
     * created.
     */
    @Test
    public void withoutAModelTheKeyboardSendsTheUserToTheWizard() {
        for (File file : AppHost.app().getExternalFilesDir(null).listFiles()) {
            file.delete();
        }
        open(TEXT);

        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(ime.engine);
    }

    /**
     * Hold mode is assumed from the defaults. The session counter is read before the mic is
     * pressed, so only the sessions of this dictation are counted.
     */
    @Test
    public void holdingTheMicTypesWhatIsSaidAndLettingGoCommitsIt() {
        speak(0.3, 0.8, 0.6, 1.0);
        open(TEXT);
        int chunks = WhisperInputMethodService.sessionCounter;

        touch(ime.micButton, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("Listening… let go to stop", status());
        assertEquals(View.VISIBLE, ime.timerText.getVisibility());
        // Capitalised at the start of the field, spaced, and typed as composing text while the mic is held.
        waitUntil("both chunks", () -> text().equals("Speech 0.8 seconds speech 1.0 seconds"));
        // A composing span starting at 0 shows the whole dictated text is still composing while
        // the mic is held; after release, -1 means no composing span is left, so the text has been
        // committed.
        assertEquals(0, BaseInputConnection.getComposingSpanStart(field.getText()));
        touch(ime.micButton, MotionEvent.ACTION_UP, 1, 1);

        waitUntil("inserted", () -> status().equals("Inserted."));
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(field.getText()));
        // The counter is expected to grow by two, matching the two chunks waited for above.
        assertEquals(chunks + 2, WhisperInputMethodService.sessionCounter);
        // The history entry is written asynchronously after the insert, so the test polls for it
        // before reading the newest entry.
        waitUntil("saved", () -> !HistoryRepository.getInstance(AppHost.app()).search(null).isEmpty());
        HistoryEntry saved = HistoryRepository.getInstance(AppHost.app()).search(null).get(0);
        assertEquals("Speech 0.8 seconds speech 1.0 seconds", saved.text);
        assertEquals("tflite-base-topworld", saved.model);
        assertTrue(saved.durationMs > 0);
    }

    /**
     * The cursor is placed at 9, the end of "Dear Sam,", so the dictated text follows a space and
     * starts in lower case because it does not begin a sentence.
     */
    @Test
    public void tappingStartsAndStopsAndTheInsertCanBeUndone() {
        prefs.edit().putString("recordMode", "tap").commit();
        field.setText("Dear Sam,");
        speak(0.2, 0.7);
        open(TEXT);
        field.setSelection(9);

        tap(ime.micButton);
        assertEquals("Listening… tap to stop", status());
        waitUntil("typed after a space", () -> text().equals("Dear Sam, speech 0.7 seconds"));
        tap(ime.micButton);
        waitUntil("inserted", () -> status().equals("Inserted."));

        // Undo removes only the inserted text, restoring "Dear Sam,", and the undo button then
        // becomes INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, ime.undoInsertButton.getVisibility());
        ime.undoInsertButton.performClick();
        assertEquals("Dear Sam,", text());
        assertEquals(View.INVISIBLE, ime.undoInsertButton.getVisibility());
    }

    /**
     * In auto mode no tap is made: the keyboard starts listening on opening and ends the session
     * after the pause that follows the speech.
     */
    @Test
    public void autoModeListensByItselfAndStopsAfterAPause() {
        prefs.edit().putString("recordMode", "auto").commit();
        speak(0.2, 0.9);
        open(TEXT);

        waitUntil("listening by itself", () -> status().equals("Listening… a pause ends it"));
        waitUntil("stopped after the pause", () -> status().equals("Inserted."));
        assertEquals("Speech 0.9 seconds", text());
    }

    /**
     * While listening, the DEL key doubles as cancel, shown by its content description. The 500 ms
     * wait checks that no late result brings back text after the cancel.
     */
    @Test
    public void deleteWhileListeningCancelsAndDropsTheText() {
        prefs.edit().putString("recordMode", "tap").commit();
        speak(0.2, 0.7);
        open(TEXT);

        tap(ime.micButton);
        waitUntil("typing", () -> !text().isEmpty());
        assertEquals("Cancel dictation", key(PhraseEntry.DEL).getContentDescription());
        tap(key(PhraseEntry.DEL));

        assertEquals("", text());
        assertEquals("Dictation cancelled.", status());
        AppHost.waitFor(500);
        assertEquals("", text());
        assertEquals("Delete", key(PhraseEntry.DEL).getContentDescription());
    }

    /**
     * Only one length is passed to speak, and the test expects it to be heard as nothing; the mic
     * button must be enabled again for another attempt.
     */
    @Test
    public void silenceInsertsNothing() {
        prefs.edit().putString("recordMode", "tap").commit();
        speak(1.0);
        open(TEXT);

        tap(ime.micButton);
        AppHost.waitFor(1000);
        tap(ime.micButton);

        waitUntil("nothing heard", () -> status().equals("Nothing was heard."));
        assertEquals("", text());
        assertTrue(ime.micButton.isEnabled());
    }

    /**
     * The editor action listener records the action id, so ENTER can be checked to send
     * IME_ACTION_SEND rather than a newline.
     */
    @Test
    public void theEditingKeysWorkOnTheField() {
        prefs.edit().putString("dockActions", "enter,del,copy,paste,selectAll,cut,cursorLeft,cursorRight,space").commit();
        int[] action = {0};
        field.setImeOptions(EditorInfo.IME_ACTION_SEND);
        field.setOnEditorActionListener((view, id, event) -> {
            action[0] = id;
            return true;
        });
        open(TEXT);
        // The text is set after the keyboard opens. Worked selection: "one two" has length 7,
        // SPACE makes it "one two " with the cursor at 8, CURSOR_LEFT moves it to 7 and
        // CURSOR_RIGHT back to 8.
        field.setText("one two");
        field.setSelection(7);

        key(PhraseEntry.SPACE).performClick();
        assertEquals("one two ", text());
        key(PhraseEntry.CURSOR_LEFT).performClick();
        AppHost.idle();
        assertEquals(7, field.getSelectionStart());
        key(PhraseEntry.CURSOR_RIGHT).performClick();
        AppHost.idle();
        assertEquals(8, field.getSelectionStart());

        // Delete, held, repeats until it is let go.
        View delete = key(PhraseEntry.DEL);
        // The press deletes one character at once, leaving "one two". Holding it for 600 ms
        // deletes more by repeat, so fewer than 6 characters remain, all of them a prefix of the
        // original. The 300 ms wait after release shows the repeat has stopped.
        touch(delete, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("one two", text());
        AppHost.waitFor(600);
        touch(delete, MotionEvent.ACTION_UP, 1, 1);
        String left = text();
        assertTrue(left, left.length() < 6 && "one two".startsWith(left));
        AppHost.waitFor(300);
        assertEquals(left, text());

        // SELECT_ALL followed by CUT empties the field, PASTE brings back "one two", and COPY
        // after another SELECT_ALL puts the whole text on the system clipboard.
        field.setText("one two");
        key(PhraseEntry.SELECT_ALL).performClick();
        key(PhraseEntry.CUT).performClick();
        assertEquals("", text());
        key(PhraseEntry.PASTE).performClick();
        assertEquals("one two", text());
        key(PhraseEntry.SELECT_ALL).performClick();
        key(PhraseEntry.COPY).performClick();
        ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("one two", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        key(PhraseEntry.ENTER).performClick();
        assertEquals(EditorInfo.IME_ACTION_SEND, action[0]);
    }

    /**
     * In this test an engine mode of 1 goes with translation on and 2 with plain transcription. A
     * trial counter of 200 is treated as a used-up trial without Pro, so the key refuses.
     * Installing the English-only model with the trial reset still gives mode 2.
     */
    @Test
    public void translationIsOnlyForProOrTheTrial() throws IOException {
        prefs.edit().putString("dockActions", "translate").putString("recordMode", "tap").commit();
        AppHost.grantMicrophone();
        open(TEXT);

        key(PhraseEntry.TRANSLATE).performClick();
        assertTrue(prefs.getBoolean("translate", false));
        assertEquals("Translating into English.", status());
        tap(ime.micButton);
        assertEquals(1, ime.engine.mode);
        tap(ime.micButton);

        // Once the trial is used up, the key refuses and dictation transcribes.
        prefs.edit().putInt("overlayTrialUsed", 200).commit();
        key(PhraseEntry.TRANSLATE).performClick();
        assertEquals("Translation needs Pro and a model that can translate.", status());
        // The test waits for inputState 1, labelled idle, before the next tap, so the previous
        // session has ended before a new one starts.
        waitUntil("idle", () -> ime.inputState == 1);
        tap(ime.micButton);
        assertEquals(2, ime.engine.mode);
        tap(ime.micButton);

        // With the trial back, an English-only model still transcribes.
        prefs.edit().putInt("overlayTrialUsed", 0).commit();
        AppHost.installModel("tflite-base-en");
        waitUntil("idle", () -> ime.inputState == 1);
        // The keyboard is opened again so that it picks up the newly installed English-only model.
        open(TEXT);
        tap(ime.micButton);
        assertEquals(2, ime.engine.mode);
    }

    @Test
    public void theLanguageAndModelPickersChangeTheDictation() throws IOException {
        // Both models are on disk, so the model popup lists two rows in the order asserted.
        install("tflite-base-en");
        prefs.edit().putString("dockActions", "language,model").putString("recordMode", "tap").commit();
        AppHost.grantMicrophone();
        open(TEXT);

        key(PhraseEntry.LANGUAGE).performClick();
        assertEquals("Detect the language", popup().get(0));
        // Picking German stores the code "de", not the display name, under "language".
        choose("German");
        assertEquals("de", prefs.getString("language", null));
        assertEquals("Dictation language: German", status());

        key(PhraseEntry.MODEL).performClick();
        assertEquals(List.of("Whisper Base", "Whisper Base English"), popup());
        choose("Whisper Base English");
        assertEquals("tflite-base-en", ime.loadedModelId);

        tap(ime.micButton);
        // The engine's language is the index of "de" in LanguageEntry.getLanguages(), not the code
        // string itself.
        assertEquals(LanguageEntry.indexOfCode(LanguageEntry.getLanguages(), "de"), ime.engine.language);
    }

    /**
     * Thirteen plain clips are followed by one clip marked with EXTRA_IS_SENSITIVE. The history
     * shows 12 rows, newest first: "clip 13" down to "clip 2". "clip 1" is dropped as the oldest,
     * and the sensitive clip does not appear at all.
     */
    @Test
    public void theClipboardHistoryKeepsTwelveClipsButNoSecrets() {
        open(TEXT);
        ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
        for (int i = 1; i <= 13; i++) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", "clip " + i));
        }
        ClipData secret = ClipData.newPlainText("", "hunter2");
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        secret.getDescription().setExtras(extras);
        clipboard.setPrimaryClip(secret);

        ime.clipboardButton.performClick();
        List<String> rows = popup();
        assertEquals(12, rows.size());
        assertEquals("clip 13", rows.get(0));
        assertEquals("clip 2", rows.get(11));
        choose("clip 7");
        assertEquals("clip 7", text());

        // A long press clears the history, after which a normal click finds nothing and reports
        // that in the status instead of opening a popup.
        ime.clipboardButton.performLongClick();
        assertEquals("Clipboard history cleared.", status());
        ime.clipboardButton.performClick();
        assertEquals("Nothing copied yet.", status());
    }

    /**
     * A dynamic proxy takes the place of the system's privileged operations and records the name
     * of each method called on it.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void theSwitchKeyGoesBackToTheOtherKeyboard() {
        open(TEXT);
        // The system's side of the switch: it records the request and switches.
        List<String> asked = new ArrayList<>();
        Object system = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IInputMethodPrivilegedOperations.class}, (proxy, method, args) -> {
                    // When the last argument is an AndroidFuture, it is completed with true, so a
                    // caller that waits on the future gets an answer.
                    asked.add(method.getName());
                    if (args != null && args[args.length - 1] instanceof AndroidFuture) {
                        ((AndroidFuture<Object>) args[args.length - 1]).complete(true);
                    }
                    return null;
                });
        // The proxy is stored through the set method of the service's mPrivOps field; the switch
        // key is then expected to make exactly one call, switchToPreviousInputMethod.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mPrivOps"), "set",
                ReflectionHelpers.ClassParameter.from(IInputMethodPrivilegedOperations.class, system));

        ime.inputSwitchButton.performClick();
        assertEquals(List.of("switchToPreviousInputMethod"), asked);
    }

    /**
     * A password variation of the input type must keep the dictated text out of the history; the
     * extra 300 ms wait gives an asynchronous save time to appear before emptiness is checked.
     */
    @Test
    public void dictationInAPasswordFieldStaysOutOfTheHistory() {
        prefs.edit().putString("recordMode", "tap").commit();
        speak(0.2, 0.7);
        open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        tap(ime.micButton);
        waitUntil("typing", () -> !text().isEmpty());
        tap(ime.micButton);
        waitUntil("inserted", () -> status().equals("Inserted."));

        AppHost.waitFor(300);
        assertTrue(HistoryRepository.getInstance(AppHost.app()).search(null).isEmpty());
    }

    /**
     * The narrow 320dp screen checks that the edit footer's buttons still fit their labels.
     * dockEditPending opens the dock in edit mode, with the mic area GONE and the first key,
     * ENTER, selected.
     */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void theDockCanBeRearranged() {
        prefs.edit().putString("dockActions", "enter,del,copy").putBoolean("dockEditPending", true).commit();
        open(TEXT);

        View footer = ime.rootView.findViewById(2131362023);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The wait lets the footer be laid out, since assertReadable measures width and line
        // breaks.
        AppHost.waitFor(100);
        for (int id : new int[]{2131362045, 2131362046, 2131362048, 2131362043, 2131362044}) {
            assertReadable((TextView) ime.rootView.findViewById(id));
        }
        assertEquals(View.GONE, ime.micArea.getVisibility());
        assertTrue(key(PhraseEntry.ENTER).isSelected());

        ime.rootView.findViewById(2131362046).performClick(); // move forward
        assertEquals(List.of(PhraseEntry.DEL, PhraseEntry.ENTER, PhraseEntry.COPY), keys());

        // TalkBack: "Move back" on the Copy key
        View copy = key(PhraseEntry.COPY);
        // The accessibility action is found by its label; a null label is compared as an empty
        // string, so it never matches. "Move back" moves COPY from the third to the second slot.
        AccessibilityNodeInfo node = copy.createAccessibilityNodeInfo();
        for (AccessibilityNodeInfo.AccessibilityAction a : node.getActionList()) {
            if ("Move back".contentEquals(a.getLabel() == null ? "" : a.getLabel())) {
                copy.performAccessibilityAction(a.getId(), null);
            }
        }
        assertEquals(List.of(PhraseEntry.DEL, PhraseEntry.COPY, PhraseEntry.ENTER), keys());

        // Drag Enter onto the first slot.
        AppHost.waitFor(100); // the keys are laid out in their new places
        View enter = key(PhraseEntry.ENTER);
        View first = key(PhraseEntry.DEL);
        // The offset from Enter's position to the first key's position, in pixels. The drag starts
        // at Enter's own (0, 0) and moves and releases by that offset, so the release falls on the
        // first slot.
        float dx = first.getLeft() - enter.getLeft();
        float dy = first.getTop() - enter.getTop();
        touch(enter, MotionEvent.ACTION_DOWN, 0, 0);
        touch(enter, MotionEvent.ACTION_MOVE, dx, dy);
        touch(enter, MotionEvent.ACTION_UP, dx, dy);
        assertEquals(List.of(PhraseEntry.ENTER, PhraseEntry.DEL, PhraseEntry.COPY), keys());

        // After removal, the add popup offers Enter again, and a chosen key is appended at the end
        // of the dock.
        ime.rootView.findViewById(2131362048).performClick(); // remove Enter
        assertEquals(List.of(PhraseEntry.DEL, PhraseEntry.COPY), keys());
        ime.rootView.findViewById(2131362043).performClick(); // add a key
        assertTrue(popup().contains("Enter"));
        choose("Enter");
        assertEquals(List.of(PhraseEntry.DEL, PhraseEntry.COPY, PhraseEntry.ENTER), keys());

        // Leaving edit mode brings back the mic area and stores the new order as a comma-separated
        // list in dockActions.
        ime.rootView.findViewById(2131362044).performClick(); // done
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(View.VISIBLE, ime.micArea.getVisibility());
        assertEquals("del,copy,enter", prefs.getString("dockActions", null));
    }

    /**
     * With dockCoachDone removed, the tour starts on opening. Three clicks on the next button step
     * through three more titles, and the last step renames that button to Done.
     */
    @Test
    public void theFirstOpeningShowsATourOfTheDock() {
        prefs.edit().remove("dockCoachDone").commit();
        open(TEXT);

        TextView title = ime.rootView.findViewById(2131361964);
        assertEquals("Hold the mic to dictate", title.getText().toString());
        List<String> titles = new ArrayList<>();
        for (int step = 0; step < 3; step++) {
            ime.rootView.findViewById(2131361962).performClick();
            titles.add(((TextView) ime.rootView.findViewById(2131361964)).getText().toString());
        }
        assertEquals(List.of("Other keyboards", "Clipboard", "Your keys"), titles);
        AppHost.waitFor(100); // the card is laid out
        assertReadable(ime.rootView.findViewById(2131361963)); // skip
        assertEquals("Done", ((TextView) ime.rootView.findViewById(2131361962)).getText().toString());
        TextView action = ime.rootView.findViewById(2131361959);
        assertEquals("Start the mic with a tap", action.getText().toString());
        // The step's action also sets the record mode to "tap"; when the tour ends, its title view
        // is removed from the root view and the tour is marked done.
        action.performClick(); // does what it says, and ends the tour as Done does

        assertEquals("tap", prefs.getString("recordMode", null));
        assertNull(ime.rootView.findViewById(2131361964));
        assertTrue(prefs.getBoolean("dockCoachDone", false));
    }

    /** The button shows all its words, each on one line, in the theme's text-button colour, and is wide enough to tap. */
    private void assertReadable(TextView button) {
        // The minimum width is 48 dp converted to pixels, e.g. 48 px at density 1 or 96 px at
        // density 2.
        String label = button.getText().toString();
        assertTrue(label + " is " + button.getWidth() + " px", button.getWidth() >= 48 * button.getResources().getDisplayMetrics().density);
        // Each line must end at the end of the label or right after a space; any other end means
        // the label was broken inside a word.
        for (int line = 0; line < button.getLayout().getLineCount(); line++) {
            int end = button.getLayout().getLineEnd(line);
            assertTrue(label + " breaks inside a word", end == label.length() || label.charAt(end - 1) == ' ');
        }
        // The enabled text colour must equal the theme's colorPrimary, read from the keyboard's
        // themed context with 0 as the fallback, while the disabled state must use a different
        // colour.
        int primary = MaterialColors.getColor(ime.getThemedContext(), androidx.appcompat.R.attr.colorPrimary, 0);
        assertEquals(primary, button.getTextColors().getColorForState(new int[]{android.R.attr.state_enabled}, 0));
        assertNotEquals(primary, button.getTextColors().getColorForState(new int[]{-android.R.attr.state_enabled}, 0));
    }

    /**
     * The two-rows setting is read only when the input view starts again, so the test finishes and
     * restarts the input view on the same editor info.
     */
    @Test
    public void twoRowsOfKeysFromTheSettingsShowTheNextTimeTheKeyboardOpens() {
        open(TEXT);
        assertFalse(((DockKeyRing) ime.rootView.findViewById(DOCK_KEYS)).twoRows);
        prefs.edit().putBoolean("dockKeysTwoRows", true).commit();
        ime.onFinishInputView(true);
        ime.onStartInputView(ime.getCurrentInputEditorInfo(), false);
        AppHost.idle();
        assertTrue(((DockKeyRing) ime.rootView.findViewById(DOCK_KEYS)).twoRows);
    }

    /**
     * The microphone is never granted here. Press and release leave inputState at 1, and the
     * status text becomes a link to the app's details screen in the system settings for this
     * package.
     */
    @Test
    public void withoutTheMicrophoneTheStatusOffersToAllowIt() {
        open(TEXT);
        touch(ime.micButton, MotionEvent.ACTION_DOWN, 1, 1);
        touch(ime.micButton, MotionEvent.ACTION_UP, 1, 1);

        assertEquals(1, ime.inputState);
        assertEquals("Microphone access is off. Tap here to allow it.", status());
        ime.statusText.performClick();
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:com.quadalor", next.getDataString());
    }

    /**
     * Closing the keyboard schedules the engine's release on the main looper; after four minutes
     * it is still the same object, and the fifth minute frees and closes it.
     */
    @Test
    public void theModelIsFreedFiveMinutesAfterTheKeyboardCloses() {
        open(TEXT);
        AudioStream engine = ime.engine;
        ime.hideWindow();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertSame(engine, ime.engine);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(ime.engine);
        assertTrue(engine.isClosed());
    }
}
