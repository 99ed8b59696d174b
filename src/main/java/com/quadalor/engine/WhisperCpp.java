/*
 * Declares static native entry points backed by the whisper_jni library, which is loaded once when
 * the class initialises; nativeInit returns a long handle that every other call except
 * nativeDefaultThreads takes as its first argument.
 */
package com.quadalor.engine;

/**
 * JNI bridge to the whisper_jni native library.
 */
public final class WhisperCpp {
    static {
        System.loadLibrary("whisper_jni");
    }

    public static native long nativeInit(String modelPath);
    public static native void nativeRelease(long ctxPtr);
    public static native String nativeTranscribe(long ctxPtr, float[] pcm16k, String languageHint, boolean translate, String prompt, int nThreads);
    public static native String nativeDetectedLang(long ctxPtr);
    public static native void nativeCancel(long ctxPtr);
    public static native int nativeDefaultThreads();
}
