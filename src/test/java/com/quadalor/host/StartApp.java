package com.quadalor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.service.quicksettings.TileService;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;
import app.model.ModelFile;
import app.model.ModelRegistry;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.quadalor.overlay.DictationOverlayService;
import speech.recorder.AudioFactory;
import stubs.LocalServer;

/**
 * The start command (see README): {@code mvn -q test -Dtest=StartApp [-Dstart=<activity or service class>]
 * [-Dprefs=<boolean pref>,...] [-Dwav=<file.wav>] [-Dtap=<view id>,...] [-Dhold=<view id>] [-Dwait=<ms>] [-Dmodels=<folder>] [-Dmodel=<model name>]}.
 * It launches the launcher activity or the named component (a speech recognizer service is asked for speech and
 * prints what it reports; a quick-settings tile is tapped), follows the activities it starts, prints the texts and
 * controls on screen and saves target/screenshot.png. The app's
 * server is the stand-in on 127.0.0.1, serving model files from the models folder (default target/models).
 * Left out of the test run by the pom; the tests use the same AppHost calls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // the device is on mobile data that reaches the internet, and WorkManager starts as the manifest's
        // androidx.startup provider starts it on a device (Robolectric runs no providers), so downloads run
        ConnectivityManager connectivity = AppHost.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities mobile = ShadowNetworkCapabilities.newInstance();
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(mobile).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(mobile).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // These capabilities apply to the active network, the one the app's downloads check.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), mobile);
        AppInitializer.getInstance(AppHost.app()).initializeComponent(WorkManagerInitializer.class);
        LocalServer server = AppHost.useLocalServer(new File(System.getProperty("models", "target/models")));
        // The local server is stopped even when run throws.
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        String name = System.getProperty("start", "");
        // With no -Dstart, the app's launcher activity is started.
        Class<?> type = Class.forName(name.isEmpty() ? AppHost.launcherClass() : name);
        // the dictation screen needs an installed model: a stand-in of the base model unless -Dmodel names another
        String model = System.getProperty("model", type.getName().equals("com.quadalor.MainActivity") ? "tflite-base-topworld" : "");
        // An empty model name installs no model.
        if (!model.isEmpty()) {
            AppHost.installModel(model);
        }
        // -Dprefs=a,b: these boolean preferences are on, as the app's own screens leave them (dockEditPending: Edit dock)
        for (String pref : System.getProperty("prefs", "").split(",")) {
            // Splitting "" gives [""], so empty entries are skipped. commit writes synchronously,
            // so the app reads the values at once.
            if (!pref.isEmpty()) AudioFactory.getPreferences(AppHost.app()).edit().putBoolean(pref, true).commit();
        }
        String wav = System.getProperty("wav", "");
        if (!wav.isEmpty()) {
            AppHost.grantMicrophone();
            // Microphone permission is granted before the recording is fed, so the app's recording
            // is allowed.
            AppHost.feedMicrophone(AppHost.readWav(new File(wav)), true);
        }
        // The wait is in milliseconds and defaults to 1000. A value that is not a number throws
        // NumberFormatException.
        long wait = Long.parseLong(System.getProperty("wait", "1000"));
        // The special service types are checked before the general Service branch, because each of
        // them is also a Service. Moving that branch earlier would start them as plain services.
        if (type == DictationOverlayService.class) {
            overlay(wait);
            return;
        }
        if (InputMethodService.class.isAssignableFrom(type)) {
            startKeyboard(type.asSubclass(InputMethodService.class), wait);
            return;
        }
        if (RecognitionService.class.isAssignableFrom(type)) {
            // another app asks the recognizer for speech
            AppHost.SpeechRequest request = AppHost.askForSpeech(type.asSubclass(RecognitionService.class),
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
            // Recognition gets 10 s beyond the wait: the default wait of 1000 allows 11000 ms.
            System.out.println("== the recognizer reported: " + request.awaitEnd(wait + 10000));
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
            return;
        }
        Activity activity;
        if (TileService.class.isAssignableFrom(type)) {
            Intent started = AppHost.tapTile(type.asSubclass(TileService.class));
            System.out.println("== the tile opened " + started);
            // The activity named by the tile's intent is launched with that same intent.
            activity = AppHost.launch(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
        } else if (Service.class.isAssignableFrom(type)) {
            Service service = AppHost.startService(type.asSubclass(Service.class));
            AppHost.waitFor(wait);
            System.out.println("== service " + service.getClass().getName() + " created");
            return;
        } else {
            activity = AppHost.launch(type.asSubclass(Activity.class), null);
        }
        // The loop follows each started activity until none starts another. Taps, description and
        // screenshot then use the last one.
        for (Activity next = AppHost.follow(activity); next != null; next = AppHost.follow(next)) {
            activity = next;
        }
        // Taps run in the given order, each followed by the wait.
        for (String id : System.getProperty("tap", "").split(",")) {
            if (!id.isEmpty()) {
                AppHost.tap(activity, id);
                AppHost.waitFor(wait);
            }
        }
        String hold = System.getProperty("hold", "");
        if (!hold.isEmpty()) {
            // This is a long press on one view: down, the wait, then up.
            AppHost.touch(activity, hold, MotionEvent.ACTION_DOWN);
            AppHost.waitFor(wait);
            AppHost.touch(activity, hold, MotionEvent.ACTION_UP);
        }
        AppHost.waitFor(wait);
        System.out.println(AppHost.describe(activity));
        File png = new File("target/screenshot.png");
        AppHost.screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /**
     * Starts the keyboard on a test field of another app ("com.example.notes"), taps its views, then prints the
     * keyboard's texts and keys and the field's text and saves a screenshot of the keyboard.
     */
    private void startKeyboard(Class<? extends InputMethodService> type, long wait) throws Exception {
        // A plain activity stands for the other app whose field the keyboard types into.
        Activity host = AppHost.launch(Activity.class, null);
        EditText field = new EditText(host);
        field.setHint("Test field");
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        host.setContentView(field);
        // The field takes focus before the keyboard starts, so the keyboard attaches to it.
        field.requestFocus();
        InputMethodService keyboard = AppHost.startKeyboard(type, field, "com.example.notes");
        // Taps, description and screenshot use the keyboard's own window, not the host activity.
        View view = keyboard.getWindow().getWindow().getDecorView();
        AppHost.waitFor(wait);
        for (String id : System.getProperty("tap", "").split(",")) {
            if (!id.isEmpty()) {
                AppHost.tap(view, id);
                AppHost.waitFor(wait);
            }
        }
        StringBuilder out = new StringBuilder("== keyboard " + type.getName() + "\n");
        AppHost.describe(view, 1, out);
        out.append("== field: \"").append(field.getText()).append("\"\n");
        // This shows whether a key started an activity, by class name or else by action.
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        if (next != null) {
            out.append("== started: ").append(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction()).append('\n');
        }
        System.out.println(out);
        File png = new File("target/screenshot.png");
        AppHost.screenshot(view, png);
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /**
     * The dictation bubble: turned on, its service bound over a focused text field of another app; -Dtap=bubble taps
     * the bubble (each tap followed by the wait). Prints the overlay windows and the field, and draws the screen.
     */
    private void overlay(long wait) throws Exception {
        // The preference is on before the service is bound, so the service sees the bubble turned
        // on when it connects.
        AudioFactory.getPreferences(AppHost.app()).edit().putBoolean("overlayBubble", true).commit();
        ServiceController<OverlayHost.BoundService> controller = OverlayHost.connect();
        DictationOverlayService service = controller.get();
        // The field has the same bounds as the grey field drawn in the screenshot below.
        OverlayHost.Field field = OverlayHost.field("", new Rect(0, 100, 320, 160));
        OverlayHost.focus(service, field);
        for (String id : System.getProperty("tap", "").split(",")) {
            // Only the id "bubble" does anything here. When bubbleView is null, no bubble is shown
            // and the tap is skipped.
            if (id.equals("bubble") && service.bubbleView != null) {
                service.bubbleView.performClick();
                AppHost.waitFor(wait);
            }
        }
        AppHost.waitFor(wait);
        System.out.println("== service " + DictationOverlayService.class.getName() + ", a text field of com.example.notes focused");
        System.out.println("== field: \"" + field.text() + "\"");
        for (View window : OverlayHost.windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("== window " + window.getClass().getSimpleName() + " at " + params.x + "," + params.y
                    + " " + params.width + "x" + params.height
                    + (window.getContentDescription() != null ? " (" + window.getContentDescription() + ")" : "")
                    + (window instanceof TextView ? " \"" + ((TextView) window).getText() + "\"" : ""));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File("target/screenshot.png");
        OverlayHost.screenshot(new Rect(0, 100, 320, 160), png);
        System.out.println("== screenshot: " + png.getAbsolutePath());
        // Unbinding also clears the focused field.
        OverlayHost.disconnect(controller);
    }
}
