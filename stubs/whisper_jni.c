/*
 * Stand-in for libwhisper_jni.so, the native library of com.quadalor.engine.WhisperCpp (whisper.cpp and its JNI glue),
 * which is not rebuilt here. It recognises no words: nativeTranscribe measures the voiced part of the 16 kHz samples
 * (10 ms frames louder than a small threshold) and answers "speech N.N seconds", or "" for silence.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define FRAME 160         /* 10 ms at 16 kHz */
#define VOICED_RMS 0.01f  /* about -40 dBFS */

struct context {
    volatile int cancel;
    char lang[16];
};

JNIEXPORT jlong JNICALL Java_com_quadalor_engine_WhisperCpp_nativeInit(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int ok = stat(p, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) {
        return 0;
    }
    struct context *ctx = calloc(1, sizeof(struct context));
    strcpy(ctx->lang, "en");
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL Java_com_quadalor_engine_WhisperCpp_nativeRelease(JNIEnv *env, jclass cls, jlong handle) {
    free((struct context *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL Java_com_quadalor_engine_WhisperCpp_nativeTranscribe(JNIEnv *env, jclass cls, jlong handle,
        jfloatArray pcm, jstring lang, jboolean translate, jstring prompt, jint threads) {
    struct context *ctx = (struct context *) (intptr_t) handle;
    ctx->cancel = 0;
    strcpy(ctx->lang, "en");
    if (lang != NULL) {
        const char *l = (*env)->GetStringUTFChars(env, lang, NULL);
        if (strcmp(l, "auto") != 0 && strlen(l) < sizeof(ctx->lang)) {
            strcpy(ctx->lang, l);
        }
        (*env)->ReleaseStringUTFChars(env, lang, l);
    }
    jsize n = (*env)->GetArrayLength(env, pcm);
    jfloat *s = (*env)->GetFloatArrayElements(env, pcm, NULL);
    int voiced = 0;
    for (jsize i = 0; i + FRAME <= n && !ctx->cancel; i += FRAME) {
        double sum = 0;
        for (int j = 0; j < FRAME; j++) {
            sum += (double) s[i + j] * s[i + j];
        }
        if (sum / FRAME > VOICED_RMS * VOICED_RMS) {
            voiced++;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, pcm, s, JNI_ABORT);
    char text[64] = "";
    if (voiced > 0 && !ctx->cancel) {
        snprintf(text, sizeof(text), "speech %.1f seconds", voiced * FRAME / 16000.0);
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_quadalor_engine_WhisperCpp_nativeDetectedLang(JNIEnv *env, jclass cls, jlong handle) {
    return (*env)->NewStringUTF(env, ((struct context *) (intptr_t) handle)->lang);
}

JNIEXPORT void JNICALL Java_com_quadalor_engine_WhisperCpp_nativeCancel(JNIEnv *env, jclass cls, jlong handle) {
    ((struct context *) (intptr_t) handle)->cancel = 1;
}

JNIEXPORT jint JNICALL Java_com_quadalor_engine_WhisperCpp_nativeDefaultThreads(JNIEnv *env, jclass cls) {
    return (jint) sysconf(_SC_NPROCESSORS_ONLN);
}
