// Stand-in for sherpa-onnx's Kotlin API OfflineRecognizer and OfflineStream (kotlin-api/OfflineRecognizer.kt,
// OfflineStream.kt) and their native library, which are not had here. Same classes, parameter names and defaults as
// the calls use; no model is read. Like stubs/whisper_jni.c it recognises no words: the result is the voiced part of
// the samples (10 ms frames louder than about -40 dBFS) as "speech N.N seconds", or "" for silence.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.util.Locale

data class OfflineTransducerModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var joiner: String = "",
)

data class OfflineNemoEncDecCtcModelConfig(
    var model: String = "",
)

data class OfflineModelConfig(
    var transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    var nemo: OfflineNemoEncDecCtcModelConfig = OfflineNemoEncDecCtcModelConfig(),
    var numThreads: Int = 1,
    var modelType: String = "",
    var tokens: String = "",
)

data class OfflineRecognizerConfig(
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    var samples = FloatArray(0)
    var sampleRate = 16000
    var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples = samples
        this.sampleRate = sampleRate
    }

    fun release() {}
}

class OfflineRecognizer(assetManager: AssetManager? = null, var config: OfflineRecognizerConfig) {
    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val frame = stream.sampleRate / 100
        var voiced = 0
        var i = 0
        while (i + frame <= stream.samples.size) {
            var sum = 0.0
            for (j in i until i + frame) sum += stream.samples[j] * stream.samples[j]
            if (sum / frame > 0.01 * 0.01) voiced++
            i += frame
        }
        stream.text = if (voiced == 0) "" else String.format(Locale.ROOT, "speech %.1f seconds", voiced / 100.0)
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)

    /**
     * Frees nothing in this stub, while sherpa-onnx's release frees the native recognizer.
     */
    fun release() {}
}
