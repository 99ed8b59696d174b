package com.quadalor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import app.model.ModelFile;
import app.model.ModelRegistry;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.LocalServer;

/**
 * The start command (see README): {@code mvn -q test -Dtest=StartApp [-Dstart=<activity or service class>]
 * [-Dwav=<file.wav>] [-Dtap=<view id>,...] [-Dwait=<ms>] [-Dmodels=<folder>] [-Dmodel=<model name>]}. It launches the launcher activity or the named component,
 * follows the activities it starts, prints the texts and controls on screen and saves target/screenshot.png. The app's
 * server is the stand-in on 127.0.0.1, serving model files from the models folder (default target/models).
 * Left out of the test run by the pom; the tests use the same AppHost calls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        LocalServer server = AppHost.useLocalServer(new File(System.getProperty("models", "target/models")));
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        String name = System.getProperty("start", "");
        Class<?> type = Class.forName(name.isEmpty() ? AppHost.launcherClass() : name);
        // the dictation screen needs an installed model: a stand-in of the base model unless -Dmodel names another
        String model = System.getProperty("model", type.getName().equals("com.quadalor.MainActivity") ? "tflite-base-topworld" : "");
        if (!model.isEmpty()) {
            AppHost.installModel(model);
        }
        String wav = System.getProperty("wav", "");
        if (!wav.isEmpty()) {
            AppHost.grantMicrophone();
            AppHost.feedMicrophone(AppHost.readWav(new File(wav)), true);
        }
        long wait = Long.parseLong(System.getProperty("wait", "1000"));
        if (InputMethodService.class.isAssignableFrom(type)) {
            startKeyboard(type.asSubclass(InputMethodService.class), wait);
            return;
        }
        if (Service.class.isAssignableFrom(type)) {
            Service service = AppHost.startService(type.asSubclass(Service.class));
            AppHost.waitFor(wait);
            System.out.println("== service " + service.getClass().getName() + " created");
            return;
        }
        Activity activity = AppHost.launch(type.asSubclass(Activity.class), null);
        for (Activity next = AppHost.follow(activity); next != null; next = AppHost.follow(next)) {
            activity = next;
        }
        for (String id : System.getProperty("tap", "").split(",")) {
            if (!id.isEmpty()) {
                AppHost.tap(activity, id);
                AppHost.waitFor(wait);
            }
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
        Activity host = AppHost.launch(Activity.class, null);
        EditText field = new EditText(host);
        field.setHint("Test field");
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        host.setContentView(field);
        field.requestFocus();
        InputMethodService keyboard = AppHost.startKeyboard(type, field, "com.example.notes");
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
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        if (next != null) {
            out.append("== started: ").append(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction()).append('\n');
        }
        System.out.println(out);
        File png = new File("target/screenshot.png");
        AppHost.screenshot(view, png);
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
