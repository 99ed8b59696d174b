package com.quadalor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AttributionSource;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.media.AudioRecord;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.IQSTileService;
import android.service.quicksettings.TileService;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import app.model.ModelDownloadManager;
import app.model.ModelFile;
import app.model.ModelInfo;
import app.model.ModelRegistry;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import speech.recorder.AudioFactory;
import stubs.LocalServer;

/**
 * The app's host here: starts its activities and services in Robolectric as a user would, feeds a WAV file to the
 * microphone, prints what the screen shows and saves a screenshot. Used by the start command and by the tests.
 */
public final class AppHost {
    private AppHost() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity that the manifest marks as the launcher. */
    public static String launcherClass() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // With no launcher in the manifest, resolveActivity returns null and reading activityInfo
        // throws.
        ActivityInfo info = app().getPackageManager().resolveActivity(main, 0).activityInfo;
        return info.name;
    }

    /** Starts an activity through its whole start-up (create, start, resume, first layout). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible. idle then runs the work
        // those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        // The controller is kept so recreate, comeBack and returnResult can drive this activity's
        // life cycle later.
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * The keys are weak, so activities that are no longer used are not held across tests.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /** Recreates a launched activity as a configuration change (a rotation) does, its state saved and restored. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        // Only activities from launch or recreate are in the map. The old key is removed because
        // the controller now holds a new activity.
        ActivityController<T> controller = (ActivityController<T>) CONTROLLERS.remove(activity);
        controller.recreate();
        idle();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity that {@code from} started last, launched in turn; null when it started none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The started intent is taken off the queue either way. One with no component, such as a
        // chooser, counts as none.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The user leaves a launched activity for another screen (a settings page) and comes back to it. */
    public static void comeBack(Activity activity) {
        // Coming back runs the full path: pause, stop, restart, start, resume.
        CONTROLLERS.get(activity).pause().stop().restart().start().resume();
        idle();
    }

    /**
     * The user goes to the screen that the activity started for a result (the system's file picker, opened with
     * {@code request}) and comes back with its answer, which arrives before the activity resumes.
     */
    public static void returnResult(Activity activity, Intent request, int resultCode, Intent data) {
        ActivityController<?> controller = CONTROLLERS.get(activity);
        controller.pause().stop();
        // The result arrives while the activity is stopped, before restart, so it is handled
        // before the activity resumes.
        shadowOf(activity).receiveResult(request, resultCode, data);
        controller.restart().start().resume();
        idle();
    }

    /** Creates a service as the system would. */
    public static <T extends Service> T startService(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        idle();
        return service;
    }

    /**
     * Starts an input method on a text field as the system does when the field gets focus: the service is created,
     * makes its input view, and the input starts on the field (its EditorInfo, with the field's app as
     * {@code packageName}, and its InputConnection) and then in the input view.
     */
    public static <T extends InputMethodService> T startKeyboard(Class<T> type, EditText field, String packageName) {
        // The service is only created, not bound. The steps below give it what binding would.
        T ime = Robolectric.buildService(type).create().get();
        EditorInfo info = new EditorInfo();
        // This is the field's app, not necessarily this one, so the keyboard sees which app it
        // types into.
        info.packageName = packageName;
        InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(info), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // The system hands an input method's key events to the focused field; Robolectric's does not.
                return field.dispatchKeyEvent(event);
            }
        };
        InputMethodService.InputMethodImpl system = (InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface();
        // What attachToken does, without the display area that Robolectric's window manager does not give a service.
        Binder token = new Binder();
        // The token must be set both on the service and on its window before showWindow.
        ReflectionHelpers.setField(ime, "mToken", token);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mWindow"), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, token));
        system.startInput(connection, info);
        ime.showWindow(true);
        idle();
        return ime;
    }

    /** Runs the main looper's due tasks, then lets background threads post theirs for a moment. */
    public static void idle() {
        // Only tasks that are already due run. Delayed tasks need waitFor to move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper while background threads run in real time. */
    public static void waitFor(long millis) {
        // Each round moves the looper's clock 20 ms and sleeps 20 ms, so looper time keeps pace
        // with real time. For example, waitFor(300) is about 15 rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and stays set for the caller.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Starts the stand-in server on 127.0.0.1, serving the files of {@code folder}, and points the app's server setting at it. */
    public static LocalServer useLocalServer(File folder) throws IOException {
        LocalServer server = LocalServer.start(folder);
        // commit, not apply, so the address is stored before the app reads it.
        AudioFactory.getPreferences(app()).edit().putString("serverUrl", server.url()).commit();
        return server;
    }

    /**
     * Installs a catalogue model as a finished download leaves it (a small stand-in file for each of its files under
     * the models dir; the speech engine stand-ins load any non-empty file) and selects it.
     */
    public static void installModel(String name) throws IOException {
        ModelDownloadManager manager = ModelDownloadManager.getInstance(app());
        for (ModelFile file : ModelRegistry.find(name).files) {
            File target = new File(manager.modelsDir(), file.fileName);
            // Parent folders are made because a model's file name may include a folder.
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), "stand-in model".getBytes());
        }
        manager.selectModel(name);
    }

    /** WorkManager as the app finds it, running its work on the given executor. */
    public static void startWorkManager(java.util.concurrent.ExecutorService workers) {
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new androidx.work.Configuration.Builder().setExecutor(workers).build(),
                androidx.work.testing.WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    /**
     * Lets the started work and WorkManager's bookkeeping of it end, then closes WorkManager's database (closing it
     * while work still writes deadlocks the test run).
     */
    public static void closeWorkManager(java.util.concurrent.ExecutorService workers) throws Exception {
        workers.shutdown();
        // Running work gets up to 15 s to end. Anything longer fails the test.
        if (!workers.awaitTermination(15, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("work still running");
        }
        idle();
        // A blocking query lets WorkManager's queued database work finish before the database is
        // closed. The result is not used.
        androidx.work.WorkManager.getInstance(app()).getWorkInfosByTag("none").get();
        androidx.work.testing.WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** The device is on Wi-Fi. */
    public static void onWifi() {
        android.net.ConnectivityManager connectivity = app().getSystemService(android.net.ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    public static void grantMicrophone() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Gives every AudioRecord the PCM data of a 16-bit WAV file (header skipped), then silence paced at real time, as a
     * microphone would. Robolectric asks the provider on every read, so each AudioRecord keeps its one source.
     */
    public static void feedMicrophone(byte[] pcm) {
        feedMicrophone(pcm, false);
    }

    /** As {@link #feedMicrophone(byte[])}; {@code paced}: the data too comes at real time, as a person speaks. */
    public static void feedMicrophone(byte[] pcm, boolean paced) {
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        // Each AudioRecord keeps one source with its own position. The map is synchronized because
        // reads can come from several threads, and weak so that released records drop out.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // A record reads the data once from the start. Each read takes at most what is
                // left.
                int n = Math.min(size, pcm.length - position);
                if (n > 0) {
                    System.arraycopy(pcm, position, data, offset, n);
                    position += n;
                    if (paced) {
                        // 32 bytes a millisecond is 16-bit mono at 16 kHz, so 3200 bytes take 100
                        // ms.
                        sleep(n / 32);
                    }
                    return n;
                }
                // After the data, silence fills every request at the same pace, so a reader never
                // sees the input end.
                Arrays.fill(data, offset, offset + size, (byte) 0);
                sleep(size / 32);
                return size;
            }
        }));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The PCM samples of a WAV file: the bytes after its "data" chunk header. */
    public static byte[] readWav(File wav) throws IOException {
        byte[] all = Files.readAllBytes(wav.toPath());
        // Chunks begin after the 12-byte RIFF header. Each has a 4-byte id, then a 4-byte
        // little-endian size.
        for (int i = 12; i + 8 <= all.length; ) {
            int size = (all[i + 4] & 0xff) | (all[i + 5] & 0xff) << 8 | (all[i + 6] & 0xff) << 16 | (all[i + 7] & 0xff) << 24;
            if (all[i] == 'd' && all[i + 1] == 'a' && all[i + 2] == 't' && all[i + 3] == 'a') {
                // The copy is cut at the end of the file when the stated size runs past it.
                return Arrays.copyOfRange(all, i + 8, Math.min(all.length, i + 8 + size));
            }
            // This moves past the chunk's 8-byte header and its body.
            i += 8 + size;
        }
        throw new IOException("no data chunk in " + wav);
    }

    /** The model catalogue's row, among those on screen, of the model with this title. */
    public static View catalogRow(Activity catalog, String title) {
        // Ids are looked up by name, so this class needs no generated R.
        ViewGroup list = catalog.findViewById(catalog.getResources().getIdentifier("recyclerView", "id", catalog.getPackageName()));
        int nameId = catalog.getResources().getIdentifier("model_item_name", "id", catalog.getPackageName());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(nameId);
            // Only rows on screen are searched. A missing row fails with the screen's description.
            if (name != null && title.contentEquals(name.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in\n" + describe(catalog));
    }

    /** Clicks the view with the given id name in the activity. */
    public static void tap(Activity activity, String idName) {
        tap(activity.getWindow().getDecorView(), idName);
    }

    /** Clicks the view with the given id name under {@code root} (a screen or a keyboard's view). */
    public static void tap(View root, String idName) {
        // An unknown name gives id 0, which no view is expected to have, so the check below
        // throws.
        int id = root.getResources().getIdentifier(idName, "id", app().getPackageName());
        View view = root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on screen");
        }
        view.performClick();
        idle();
    }

    /** The user puts a finger on the view with the given id name ({@code MotionEvent.ACTION_DOWN}) or lifts it (ACTION_UP). */
    public static void touch(Activity activity, String idName, int action) {
        View view = activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        long now = SystemClock.uptimeMillis();
        // Down and up land at the view's centre, with the same down and event time.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
        idle();
    }

    /**
     * Another app asking a speech recognizer service for speech: the service gets the calls that the framework's
     * RecognitionService makes for a SpeechRecognizer client (onStartListening, onStopListening, onCancel), with a
     * RecognitionService.Callback for the client's listener. (Robolectric has no PermissionCheckerManager, which the
     * framework's own binder path asks first.) What the recognizer reports is kept, one entry a call: "ready",
     * "beginning of speech", "end of speech", "error N" (a SpeechRecognizer.ERROR_ code), "results [text]".
     */
    public static final class SpeechRequest {
        public final List<String> reports = new CopyOnWriteArrayList<>();
        private final RecognitionService service;
        private final RecognitionService.Callback callback;

        SpeechRequest(RecognitionService service) {
            this.service = service;
            // The listener is a local binder, so the service's calls to the client arrive here
            // directly.
            IRecognitionListener listener = IRecognitionListener.Stub.asInterface(systemSide(IRecognitionListener.class, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "onReadyForSpeech": return reports.add("ready");
                    case "onBeginningOfSpeech": return reports.add("beginning of speech");
                    case "onEndOfSpeech": return reports.add("end of speech");
                    // args[0] is the SpeechRecognizer error code.
                    case "onError": return reports.add("error " + args[0]);
                    case "onResults": return reports.add("results " + ((Bundle) args[0]).getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
                    // Other listener calls are not recorded.
                    default: return null;
                }
            }));
            // The caller is this app under its own uid.
            AttributionSource caller = new AttributionSource.Builder(Process.myUid()).setPackageName(app().getPackageName()).build();
            // Callback has no public constructor, so it is built by reflection.
            callback = ReflectionHelpers.callConstructor(RecognitionService.Callback.class, ClassParameter.from(RecognitionService.class, service),
                    ClassParameter.from(IRecognitionListener.class, listener), ClassParameter.from(AttributionSource.class, caller));
        }

        public void start(Intent request) {
            // The service's hooks are protected, so they are called by reflection. idle then runs
            // whatever they posted.
            ReflectionHelpers.callInstanceMethod(RecognitionService.class, service, "onStartListening",
                    ClassParameter.from(Intent.class, request), ClassParameter.from(RecognitionService.Callback.class, callback));
            idle();
        }

        /** The app stops listening (the user is done speaking). */
        public void stop() {
            ReflectionHelpers.callInstanceMethod(RecognitionService.class, service, "onStopListening",
                    ClassParameter.from(RecognitionService.Callback.class, callback));
            idle();
        }

        public void cancel() {
            ReflectionHelpers.callInstanceMethod(RecognitionService.class, service, "onCancel",
                    ClassParameter.from(RecognitionService.Callback.class, callback));
            idle();
        }

        /** Lets the recognizer run until it reports results or an error, at most the given time. */
        public List<String> awaitEnd(long millis) {
            // The loop checks every 50 ms of looper and real time. When time runs out it returns
            // the reports so far, with no failure.
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; waitFor(50)) {
                if (reports.stream().anyMatch(r -> r.startsWith("results") || r.startsWith("error"))) {
                    break;
                }
            }
            return reports;
        }
    }

    /** Creates a speech recognizer service and asks it for speech, as another app does. */
    public static SpeechRequest askForSpeech(Class<? extends RecognitionService> type, Intent request) {
        SpeechRequest speech = new SpeechRequest(startService(type));
        speech.start(request);
        return speech;
    }

    /** Binds a quick-settings tile as the system does and taps it; returns the activity intent it started, or null. */
    public static Intent tapTile(Class<? extends TileService> type) throws RemoteException {
        TileService tile = startService(type);
        Bundle extras = new Bundle();
        // When the tile asks the system to start an activity, its PendingIntent (args[1]) is sent.
        extras.putBinder("service", systemSide(IQSService.class, (proxy, method, args) -> {
            if (method.getName().equals("startActivity")) {
                ((PendingIntent) args[1]).send();
            }
            return null;
        }));
        extras.putBinder("token", new Binder());
        // The click is delivered through the tile's binder interface, as the system does.
        IQSTileService.Stub.asInterface(tile.onBind(new Intent(TileService.ACTION_QS_TILE).putExtras(extras))).onClick(new Binder());
        idle();
        // A PendingIntent starts through the application, so the intent is read from the
        // application's queue. It is null when none was started.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** A binder for the system's or another app's side of an interface: its calls go to {@code calls} (false or null when unanswered). */
    private static IBinder systemSide(Class<? extends IInterface> type, InvocationHandler calls) {
        Binder binder = new Binder();
        // Object's methods are answered here so the proxy behaves in maps and logs. All other
        // calls go to calls.
        Object side = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return binder;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return type.getSimpleName();
                default:
                    Object answer = calls.invoke(proxy, method, args);
                    // A boolean method left unanswered returns false, not null, which would throw
                    // when unboxed.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE.equals(answer) : answer;
            }
        });
        // attachInterface makes asInterface on this binder return the proxy itself, with no
        // parcels.
        binder.attachInterface((IInterface) side, type.getName());
        return binder;
    }

    /** The texts and controls that are shown, one a line, then the open dialog and the last toast. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + "\n");
        describe(activity.getWindow().getDecorView(), 1, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dismissed dialog, so only one that is showing is
        // printed.
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            out.append("== dialog\n");
            describe(dialog.getWindow().getDecorView(), 1, out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    public static void describe(View view, int depth, StringBuilder out) {
        // Hidden views are skipped, together with everything below them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line = "\"" + text.getText() + "\"";
            // An empty field is shown by its hint.
            if (text.getText().length() == 0 && text.getHint() != null) {
                line = "hint \"" + text.getHint() + "\"";
            }
        } else if (view instanceof ImageView && view.isClickable() || view.getContentDescription() != null) {
            // && binds before ||. Clickable images and any view with a description are printed by
            // their description.
            line = "(" + view.getContentDescription() + ")";
        }
        if (line != null) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (view.getId() != View.NO_ID) {
                try {
                    out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
                } catch (RuntimeException ignored) {
                    // an id made at runtime has no name
                }
            }
            out.append(' ').append(line);
            // MaterialButton is Checkable, so on and off are printed only for buttons that can be
            // checked.
            if (view instanceof Checkable && !(view instanceof com.google.android.material.button.MaterialButton && !((com.google.android.material.button.MaterialButton) view).isCheckable())) {
                out.append(((Checkable) view).isChecked() ? " [on]" : " [off]");
            }
            if (!view.isEnabled()) {
                out.append(" [disabled]");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Draws the view into a PNG file (Robolectric's native graphics). */
    public static void screenshot(View view, File png) throws IOException {
        // The size is at least 1×1, because createBitmap throws on a zero size, as with a view not
        // yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
