// Stand-in for sherpa-onnx's Kotlin API OnlinePunctuationConfig (kotlin-api/OnlinePunctuation.kt), the config that the
// first commit's OnlinePunctuation.java hands to its native library. It only holds its values.
package com.k2fsa.sherpa.onnx

data class OnlinePunctuationModelConfig(
    var cnnBilstm: String = "",
    var bpeVocab: String = "",
    var numThreads: Int = 1,
)

data class OnlinePunctuationConfig(
    var model: OnlinePunctuationModelConfig = OnlinePunctuationModelConfig(),
)
