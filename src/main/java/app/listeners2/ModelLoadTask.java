/*
 * Calls AudioFactory.createEngine with the service, both model files and the asset flag. It then
 * posts a TaskRunnable carrying the service, the new AudioStream and the model name to the
 * service's main handler, so the code that takes the result runs on the main thread rather than on
 * the thread that did the load.
 */
package app.listeners2;

import com.quadalor.WhisperInputMethodService;

import java.io.File;

import app.model.TaskRunnable;
import speech.recorder.AudioFactory;
import speech.recorder.AudioStream;

// ModelLoadTask: the background part of loading a model - creates the recognizer
// and posts the result to the main thread.
public final class ModelLoadTask implements Runnable {

        private final WhisperInputMethodService service;
        private final File bundledModel;
        private final File downloadedModel;
        private final boolean asset;
        private final String name;

        public ModelLoadTask(
                WhisperInputMethodService svc, File file, File w, boolean z, String str) {
            service = svc;
            bundledModel = file;
            downloadedModel = w;
            asset = z;
            name = str;
        }

        @Override
        public final void run() {
            WhisperInputMethodService svc = service;
            AudioStream rec = AudioFactory.createEngine(svc, bundledModel, downloadedModel, asset);
            svc.mainHandler.post(new TaskRunnable(svc, rec, name));
        }
    }
