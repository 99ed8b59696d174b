// Stand-in for sherpa-onnx's Kotlin API Vad (kotlin-api/Vad.kt) and its native silero VAD, which are not had here.
// Same classes, parameter names and defaults as the calls use; the speech probability of each window is its signal
// energy (RMS / 0.02 of full scale, capped at 1) instead of the silero model's output, and no model file is read.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

data class SileroVadModelConfig(
    var model: String = "",
    var threshold: Float = 0.5F,
    var minSilenceDuration: Float = 0.25F,
    var minSpeechDuration: Float = 0.25F,
    var windowSize: Int = 512,
    var maxSpeechDuration: Float = 5.0F,
)

data class VadModelConfig(
    var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    var sampleRate: Int = 16000,
    var numThreads: Int = 1,
)

class Vad(assetManager: AssetManager? = null, var config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val minSpeech = (silero.minSpeechDuration * config.sampleRate).toInt()
    private val minSilence = (silero.minSilenceDuration * config.sampleRate).toInt()
    private val window = FloatArray(silero.windowSize)
    private var filled = 0
    private var sample = 0L          // samples judged so far
    private var speechStart = -1L    // first loud sample of a candidate or running speech
    private var silenceStart = -1L   // first quiet sample after speech
    private var triggered = false
    private val segments = ArrayDeque<Long>()   // start sample of each ended speech

    fun acceptWaveform(samples: FloatArray) {
        for (s in samples) {
            window[filled++] = s
            if (filled == window.size) {
                judge()
                filled = 0
            }
        }
    }

    // One window through the silero state machine: speech starts after minSpeech loud samples and ends after
    // minSilence quiet ones; each ended speech becomes a segment.
    private fun judge() {
        var sum = 0.0
        for (s in window) sum += s * s
        val probability = minOf(1.0, sqrt(sum / window.size) / 0.02)
        val loud = probability > silero.threshold
        if (loud) {
            silenceStart = -1
            if (speechStart < 0) speechStart = sample
            if (!triggered && sample + window.size - speechStart >= minSpeech) triggered = true
        } else if (!triggered) {
            speechStart = -1
        } else {
            if (silenceStart < 0) silenceStart = sample
            if (sample + window.size - silenceStart >= minSilence) {
                segments.addLast(speechStart)
                triggered = false
                speechStart = -1
                silenceStart = -1
            }
        }
        sample += window.size
    }

    fun empty(): Boolean = segments.isEmpty()

    fun pop() {
        segments.removeFirst()
    }

    fun isSpeechDetected(): Boolean = triggered

    fun reset() {
        filled = 0
        sample = 0
        speechStart = -1
        silenceStart = -1
        triggered = false
        segments.clear()
    }

    /**
     * Frees nothing in this stub, while sherpa-onnx's release frees the native VAD.
     */
    fun release() {}
}
