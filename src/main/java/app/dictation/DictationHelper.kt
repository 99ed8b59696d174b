/*
 * Wraps one object in `target` and tags its role with the integer `kind`. The roles include a
 * sherpa-onnx offline recognizer, a Silero VAD, a ContentInfo or its builder, an emoji helper, an
 * application context, a shape model, and callbacks for the overlay service, theming and the
 * profile installer. Each constructor fixes `kind` and usually sets `target`. Each method casts
 * `target` to the type it needs, so calling a method meant for a different role throws
 * ClassCastException. For recognition, call initModel first, then transcribe as often as needed,
 * then release; after release, isReady is false and transcribe returns a failed result.
 */
package app.dictation

import android.content.ClipData
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.ContentInfo
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.util.Preconditions
import androidx.core.view.ContentInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.emoji2.viewsintegration.EmojiEditTextHelper
import androidx.emoji2.viewsintegration.EmojiTextViewHelper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.profileinstaller.ProfileInstallReceiver
import app.dictation.overlay.OverlayTask
import app.model.ModelOptions
import app.model.ThermalMonitor
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.resources.MaterialResources
import com.google.android.material.shape.AbsoluteCornerSize
import com.google.android.material.shape.ShapeAppearanceModel
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineStream
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import com.quadalor.DownloadActivity
import com.quadalor.overlay.DictationOverlayService
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Objects
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import speech.recorder.AudioFactory
import speech.recorder.TextSplitter
import speech.recorder.TranscriptionEngine
import recorder.TranscriptionListener
import speech.recorder.StatusListener
import speech.transcript.TranscriptionResult

class DictationHelper : TranscriptionEngine, StatusListener,
    TranscriptionListener {
    /**
     * Set once by the constructor; only toString branches on it, and treats 9 specially.
     */
    @JvmField
    val kind: Int
    /**
     * Mutable because initModel replaces it with a new recognizer and release sets it back to
     * null.
     */
    @JvmField
    var target: Any? = null

    /**
     * Leaves `target` null, so isReady is false until initModel stores a recognizer.
     */
    constructor(code: Int) {
        this.kind = code
    }

    constructor(code: Int, obj: Any?) {
        this.kind = code
        this.target = obj
    }

    /**
     * At a 16000 Hz sample rate, the 512-sample window covers 32 ms of audio. The two duration
     * arguments are passed through to the Silero config unchanged, alongside a 0.5 threshold and
     * 30.0 seconds.
     */
    constructor(wrapper: ContextWrapper, minSilenceDuration: Float, minSpeechDuration: Float) {
        this.kind = 2
        this.target = Vad(
            wrapper.assets,
            VadModelConfig(
                SileroVadModelConfig("silero_vad.onnx", 0.5f, minSilenceDuration, minSpeechDuration, 512, 30.0f),
                sampleRate = 16000,
                numThreads = 1
            )
        )
    }

    constructor(
        primaryColors: ColorStateList?,
        secondaryColors: ColorStateList?,
        tertiaryColors: ColorStateList?,
        pixelSize: Int,
        shapeModel: ShapeAppearanceModel,
        insets: Rect
    ) {
        this.kind = 25
        // Each inset is checked before anything is stored, so a negative side throws
        // IllegalArgumentException. Only the shape model is kept in `target`.
        Preconditions.checkArgumentNonnegative(insets.left)
        Preconditions.checkArgumentNonnegative(insets.top)
        Preconditions.checkArgumentNonnegative(insets.right)
        Preconditions.checkArgumentNonnegative(insets.bottom)
        this.target = shapeModel
    }


    /**
     * Kind 19 holds an emoji helper bound to the given TextView.
     */
    constructor(view: TextView) {
        this.kind = 19
        this.target = EmojiTextViewHelper(view)
    }

    /**
     * Kind 18 does the same for an EditText.
     */
    constructor(text: EditText) {
        this.kind = 18
        this.target = EmojiEditTextHelper(text)
    }


    /**
     * Keeps the application context rather than the caller's, so this object holds no reference to
     * a shorter-lived activity or service context.
     */
    constructor(context: Context) {
        this.kind = 20
        this.target = context.applicationContext
    }

    /**
     * Kind 9 wraps a finished ContentInfo; getSource, getFlags, getClip, getWrapped and toString
     * read from it.
     */
    constructor(info: ContentInfo) {
        this.kind = 9
        this.target = info
    }

    /**
     * Kind 8 holds a mutable builder; setExtras, setLinkUri, setFlags and build work on it.
     */
    constructor(data: ClipData, source: Int) {
        this.kind = 8
        this.target = ContentInfo.Builder(data, source)
    }


    /**
     * Handles no action and always returns false.
     */
    fun handleAction(type: Int, event: Int, state: Bundle?): Boolean = false

    // Applies the theme overlay referenced by the resolved attribute, if one is set.
    fun applyThemeOverride(theme: Resources.Theme, outValue: TypedValue) {
        // A resolved resource ID of 0 means the attribute names no theme, so setTheme is skipped.
        if (theme.resolveAttribute(2130969694, outValue, true)) {
            val resourceId = outValue.resourceId
            if (resourceId != 0) {
                (target as DownloadActivity).setTheme(resourceId)
            }
        }
    }

    override fun reportStatus(text: String) {
        // Because `&&` short-circuits, `target` is cast only when this exact status string
        // arrives. Posting task code 6 to the main handler also requires the service's
        // transcriptReady flag to be set; every other status is ignored.
        if ("Processing done...!" == text && (target as DictationOverlayService).transcriptReady) {
            val service = target as DictationOverlayService
            service.mainHandler.post(OverlayTask(service, 6))
        }
    }

    fun setExtras(extras: Bundle?) {
        (target as ContentInfo.Builder).setExtras(extras)
    }

    fun setLinkUri(linkUri: Uri?) {
        (target as ContentInfo.Builder).setLinkUri(linkUri)
    }

    /**
     * True only between a successful initModel and the next release.
     */
    override fun isReady(): Boolean = (target as OfflineRecognizer?) != null

    fun getSource(): Int = (target as ContentInfo).source


    /**
     * Frees the native recognizer and clears `target`, so a second call finds null and does
     * nothing.
     */
    override fun release() {
        val recognizer = target as OfflineRecognizer?
        recognizer?.release()
        target = null
    }

    @Suppress("SwallowedException")
    override fun transcribe(pcm: ByteArray, action: Int, qualityTier: Int): TranscriptionResult {
        // With no recognizer loaded, the call returns empty text flagged as failed instead of
        // throwing.
        val recognizer = target as OfflineRecognizer? ?: return TranscriptionResult("", action, true, "")
        // Input is 16-bit little-endian mono, so a trailing odd byte is dropped. For example, 3200
        // bytes become 1600 samples, which is 100 ms at 16 kHz.
        val n = pcm.size / 2
        val bb = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        // Dividing by 32768 maps the short range -32768..32767 into [-1, 1).
        val samples = FloatArray(n) { bb.getShort() / 32768.0f }
        // The stream is released in `finally` even when decode throws. Any Throwable, including
        // errors raised from native code, becomes a failed result rather than propagating.
        val text = try {
            val stream: OfflineStream = recognizer.createStream()
            try {
                stream.acceptWaveform(samples, 16000)
                recognizer.decode(stream)
                recognizer.getResult(stream).text
            } finally {
                stream.release()
            }
        } catch (e: Throwable) {
            return TranscriptionResult("", action, true, "")
        }
        // The text is normalized by TextSplitter, flagged as not failed, and given an empty
        // language.
        return TranscriptionResult(TextSplitter.normalize(text), action, false, "")
    }

    @Throws(IOException::class)
    override fun initModel(cfg: ModelOptions, srv: File?, rec: File?): Boolean {
        // Requires an existing directory that contains tokens.txt; otherwise it throws IOException
        // before any model is loaded.
        val dir: File = srv ?: throw IOException("sherpa model directory missing")
        if (!dir.isDirectory) throw IOException("sherpa model directory not found: " + dir)
        val tokens = File(dir, "tokens.txt")
        if (!tokens.exists()) throw IOException("sherpa tokens.txt missing in " + dir)
        // Uses one fewer than the core count, clamped to 2..4, before ThermalMonitor adjusts it.
        // With 8 cores, 7 is clamped to 4; with 2 cores, 1 is raised to 2.
        val threads = ThermalMonitor.limitThreads((Runtime.getRuntime().availableProcessors() - 1).coerceIn(2, 4))
        // Accept both the int8-quantized ("...int8.onnx") and the plain ("...onnx") model files.
        val encoder = findFirstExisting(dir, "encoder.int8.onnx", "encoder.onnx")
        // The presence of an encoder file selects the transducer layout. Once an encoder exists, a
        // missing decoder or joiner throws even if model.onnx is also present.
        val recognizer = if (encoder != null) {
            val decoder = findFirstExisting(dir, "decoder.int8.onnx", "decoder.onnx")
            val joiner = findFirstExisting(dir, "joiner.int8.onnx", "joiner.onnx")
            if (decoder == null || joiner == null) throw IOException("sherpa transducer incomplete in " + dir)
            val model = OfflineModelConfig(
                transducer = OfflineTransducerModelConfig(
                    encoder = encoder.absolutePath,
                    decoder = decoder.absolutePath,
                    joiner = joiner.absolutePath
                ),
                modelType = "nemo_transducer",
                tokens = tokens.absolutePath,
                numThreads = threads
            )
            OfflineRecognizerConfig(modelConfig = model)
        } else {
            // NeMo CTC: a single model file.
            val model = OfflineModelConfig(
                nemo = OfflineNemoEncDecCtcModelConfig(
                    (findFirstExisting(dir, "model.int8.onnx", "model.onnx")
                        ?: throw IOException("sherpa model incomplete in " + dir)).absolutePath
                ),
                tokens = tokens.absolutePath,
                numThreads = threads
            )
            OfflineRecognizerConfig(modelConfig = model)
        }
        // Any constructor failure is rethrown as IOException with the original as its cause. In
        // that case `target` keeps its previous value.
        try {
            target = OfflineRecognizer(config = recognizer)
            return true
        } catch (t: Throwable) {
            throw IOException("sherpa init failed: " + t.message, t)
        }
    }


    companion object {
        @JvmStatic
        fun createItemStyle(context: Context, styleResId: Int): DictationHelper {
            Preconditions.checkArgument(styleResId != 0, "Cannot create a CalendarItemStyle with a styleResId of 0")
            val attributes = context.obtainStyledAttributes(styleResId, com.google.android.material.R.styleable.MaterialCalendarItem)
            val left = attributes.getDimensionPixelOffset(0, 0)
            val top = attributes.getDimensionPixelOffset(2, 0)
            val right = attributes.getDimensionPixelOffset(1, 0)
            val bottom = attributes.getDimensionPixelOffset(3, 0)
            val insets = Rect(left, top, right, bottom)
            val primaryColors = MaterialResources.getColorStateList(context, attributes, 4)
            val secondaryColors = MaterialResources.getColorStateList(context, attributes, 9)
            val tertiaryColors = MaterialResources.getColorStateList(context, attributes, 7)
            val pixelSize = attributes.getDimensionPixelSize(8, 0)
            val themeResId = attributes.getResourceId(5, 0)
            val overlayResId = attributes.getResourceId(6, 0)
            val cornerSize = AbsoluteCornerSize(0f)
            val themedContext: Context = ContextThemeWrapper(context, themeResId)
            if (overlayResId != 0) {
                themedContext.theme.applyStyle(overlayResId, true)
            }
            // The shape model is built from the caller's context using the theme and overlay IDs.
            // The typed array is recycled only after every read.
            val shapeModel = ShapeAppearanceModel.builder(context, themeResId, overlayResId).build()
            attributes.recycle()
            return DictationHelper(primaryColors, secondaryColors, tertiaryColors, pixelSize, shapeModel, insets)
        }

        @JvmStatic
        fun findFirstExisting(dir: File, vararg names: String): File? {
            for (name in names) {
                val f = File(dir, name)
                if (f.exists()) return f
            }
            return null
        }
    }

    /**
     * Feeds little-endian 16-bit PCM samples to the VAD and drains the detected segments.
     */
    fun feedAudio(n: Int, pcm: ByteArray) {
        // Reads only the first n bytes, which must not exceed pcm.size. This gives n/2 samples,
        // and an odd final byte is ignored.
        val buffer = ByteBuffer.wrap(pcm, 0, n).order(ByteOrder.LITTLE_ENDIAN)
        val floats = FloatArray(n / 2) { buffer.getShort() / 32768.0f }
        val vad = target as Vad
        vad.acceptWaveform(floats)
        // Pops every completed segment without using it, so the VAD queue is empty after each
        // call.
        while (!vad.empty()) vad.pop()
    }


    /**
     * Always returns null.
     */
    fun getLoadingPlaceholder(i: Int): AccessibilityNodeInfoCompat? = null

    /**
     * Always returns null.
     */
    fun getEmptyPlaceholder(i: Int): AccessibilityNodeInfoCompat? = null

    fun onResultReceived(resultCode: Int, data: Serializable?) {
        // Maps the installer result code to its name for logging; unknown codes get an empty
        // message.
        val resultMsg = when (resultCode) {
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            4 -> "RESULT_NOT_WRITABLE"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            else -> ""
        }
        // Only codes 6, 7 and 8 are logged as errors. For these codes `data` must be a Throwable
        // or null, or the cast fails.
        if (resultCode == 6 ||
            resultCode == 7 ||
            resultCode == 8
        ) {
            // Every code, logged or not, is then forwarded as the receiver's result code.
            Log.e("ProfileInstaller", resultMsg, data as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }


    /**
     * Reads from the wrapped ContentInfo, so it needs kind 9.
     */
    fun getFlags(): Int = (target as ContentInfo).flags

    /**
     * Writes to the builder, so it needs kind 8.
     */
    fun setFlags(value: Int) {
        (target as ContentInfo.Builder).setFlags(value)
    }

    /**
     * Builds the platform ContentInfo from the builder and converts it to the compat type.
     */
    fun build(): ContentInfoCompat {
        return ContentInfoCompat.toContentInfoCompat(
            (target as ContentInfo.Builder).build()
        )
    }

    fun getClip(): ClipData = (target as ContentInfo).clip

    fun getWrapped(): ContentInfo = target as ContentInfo

    override fun onTranscriptionResult(result: TranscriptionResult) {
        val service = target as DictationOverlayService
        // Results that arrive while the service is not listening are dropped entirely.
        if (!service.listening) return

        if (result.failed) {
            // A failure only sets the flag; transcript and detectedLanguage stay unchanged.
            service.lastFailed = true
            return
        }

        // Trimming characters up to the space character removes whitespace and control characters,
        // like Java's trim. A blank chunk changes neither the language nor the transcript.
        val chunkText = result.text as String?
        if (chunkText != null && chunkText.trim { it <= ' ' }.isNotEmpty()) {
            service.detectedLanguage = result.language
            // Appends are made while holding the transcript's monitor, so they don't interleave
            // with other code that synchronizes on the same builder. TextSplitter decides whether
            // a separating space goes between the existing text and the trimmed chunk.
            synchronized(service.transcript) {
                if (TextSplitter.needsSpace(service.transcript, chunkText.trim { it <= ' ' })) {
                    service.transcript.append(' ')
                }
                service.transcript.append(chunkText.trim { it <= ' ' })
            }
        }
    }

    override fun toString(): String {
        // For kind 9, prints the wrapped ContentInfo inside braces; every other kind uses the
        // default Object form.
        return when (kind) {
            9 -> "ContentInfoCompat{" +
                    (target as ContentInfo) +
                    "}"

            else -> super.toString()
        }
    }

}
