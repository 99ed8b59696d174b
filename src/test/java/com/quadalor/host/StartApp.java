package com.quadalor.host;

import android.app.Activity;
import android.app.Service;
import java.io.File;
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
}
