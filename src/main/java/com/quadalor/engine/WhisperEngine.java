package com.quadalor.engine;

import app.language.LanguageEntry;
import app.model.ModelOptions;
import app.model.ThermalMonitor;
import speech.recorder.TranscriptionEngine;
import speech.transcript.TranscriptionResult;

import java.io.File;

/**
 * Whisper-type models (channels 1 and 2) through whisper.cpp. A ggml model file holds its own vocabulary and mel
 * filters and tells whether it is multilingual, so neither the companion file nor the options are read.
 */
public final class WhisperEngine implements TranscriptionEngine {
    /**
     * volatile so cancel can read the handle without the lock while transcribe holds it.
     */
    private volatile long handle;
    private int threads;

    @Override
    public boolean isReady() {
        return handle != 0;
    }

    @Override
    public synchronized boolean initModel(ModelOptions options, File model, File companion) {
        // Any loaded model is freed first, so at most one native handle exists.
        release();
        // The thread count is fixed at load time, so thermal throttling applies from the next load.
        threads = ThermalMonitor.limitThreads(WhisperCpp.nativeDefaultThreads());
        handle = WhisperCpp.nativeInit(model.getAbsolutePath());
        // A failed load leaves handle 0, so isReady is false and transcribe returns an empty
        // failed result.
        return handle != 0;
    }

    @Override
    public synchronized TranscriptionResult transcribe(byte[] pcm, int action, int language) {
        if (handle == 0) {
            return new TranscriptionResult("", action, true, "");
        }
        // 16-bit little-endian PCM to floats in [-1, 1): low byte unsigned, high byte signed. E.g.
        // bytes 0x00 0x80 give -32768 / 32768 = -1.0. An odd trailing byte is dropped.
        float[] samples = new float[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)) / 32768.0f;
        }
        // An id that matches no language, -1 included, keeps "auto".
        String code = "auto";
        for (Object entry : LanguageEntry.getLanguages()) {
            if (((LanguageEntry) entry).languageId == language) {
                code = ((LanguageEntry) entry).code;
            }
        }
        String text = WhisperCpp.nativeTranscribe(handle, samples, code, action == 1, "", threads);
        // A null result from the native side counts as failed, with empty text.
        if (text == null) {
            return new TranscriptionResult("", action, true, "");
        }
        return new TranscriptionResult(text.trim(), action, false, WhisperCpp.nativeDetectedLang(handle));
    }

    @Override
    public void cancel() {
        // Read once, since release may set the field to 0 at the same time.
        long h = handle;
        if (h != 0) {
            WhisperCpp.nativeCancel(h);
        }
    }

    @Override
    public void release() {
        // A running transcription is stopped first; it holds the lock that the native release waits for.
        cancel();
        synchronized (this) {
            if (handle != 0) {
                WhisperCpp.nativeRelease(handle);
                handle = 0;
            }
        }
    }
}
