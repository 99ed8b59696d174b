/*
 * Static helpers, almost all in the companion object, cover several areas: reading SQLite index
 * metadata, exporting recognition history as plain text, Markdown or JSON, purchase and trial
 * checks backed by shared preferences, option-list bottom sheets, error routing while collecting a
 * flow, and RecyclerView scrollbar arithmetic. Every preference-based check reads through
 * getPreferences. getLicense caches its parsed result in cachedLicense. The checks build on each
 * other in the order getLicense, hasPurchase, getTrialRemaining, isPremium, isTranslateEnabled.
 * The sheet path runs showOptionsDialog, then populateOptions, then highlightSelected for the
 * selected row.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView.LayoutManager
import androidx.recyclerview.widget.RecyclerView.State as RecyclerState
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.flow.Flow
import java.util.Optional
import core.LicenseInfo
import license.LicenseParser
import app.export.ExportFormat
import kotlinx.coroutines.flow.FlowCollector
import app.listeners.ActionClickListener
import app.listeners.DialogCallback
import app.listeners.HistoryEntry
import app.listeners2.MainActivityRunnable
import androidx.room.util.TableInfo
import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.sqlite.db.SupportSQLiteDatabase
import app.ui.IndexCallback
import app.ui.IndexClickListener
import app.ui.SearchTextWatcher
import app.ui.TextItem
import speech.recorder.AudioFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.ClassReference
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

abstract class UiHelper {
    companion object {

        /**
         * Reads the columns of an index (via `PRAGMA index_xinfo`), honouring the
         * per-column ASC/DESC order.
         * Returns null if the pragma lacks needed columns.
         */
        fun readIndexInfo(db: SupportSQLiteDatabase, index: String, isUnique: Boolean): TableInfo.Index? {
            // The use block closes the cursor on every exit, including the early null return from
            // the lambda.
            return db.query("PRAGMA index_xinfo(`$index`)").use { cursor ->
                val seqnoIdx = cursor.getColumnIndex("seqno")
                val cidIdx = cursor.getColumnIndex("cid")
                val nameIdx = cursor.getColumnIndex("name")
                val descIdx = cursor.getColumnIndex("desc")
                if (seqnoIdx == -1 || cidIdx == -1 || nameIdx == -1 || descIdx == -1) return@use null
                // TreeMaps keep the columns ordered by seqno.
                val names = TreeMap<Int, String>()
                val orders = TreeMap<Int, String>()
                while (cursor.moveToNext()) {
                    // In SQLite, index_xinfo also lists auxiliary rows with a negative cid (the
                    // rowid, and expressions). Skipping them keeps only the declared key columns.
                    if (cursor.getInt(cidIdx) < 0) continue
                    val seqno = cursor.getInt(seqnoIdx)
                    names[seqno] = cursor.getString(nameIdx)
                    // A non-zero desc flag marks a descending key column. Writing both maps under
                    // the same seqno keeps names and orders aligned position by position.
                    orders[seqno] = if (cursor.getInt(descIdx) > 0) "DESC" else "ASC"
                }
                TableInfo.Index(index, isUnique, names.values.toList(), orders.values.toList())
            }
        }

        fun toJsonString(text: String): String {
            // The capacity counts the two surrounding quotes; escapes can still grow the builder
            // beyond it.
            val sb = StringBuilder(text.length + 2).append('"')
            for (ch in text) when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\u000c' -> sb.append("\\f")
                else -> if (ch.code < 0x20) sb.append(String.format(Locale.US, "\\u%04x", ch.code))
                else sb.append(ch)
            }
            return sb.append('"').toString()
        }

        /**
         * Formats the recognition history into a text document.
         * [format] ordinal: 1 = Markdown, 2 = JSON, otherwise plain text.
         */
        @JvmStatic
        fun formatHistory(format: Int, list: ArrayList<HistoryEntry>, filter: String?): String {
            // Trims like java.lang.String.trim (all chars up to ' ').
            val trimmedFilter = filter?.trim { it <= ' ' }
            // The note is shared by the Markdown and plain branches. For example, a filter of "
            // cat " gives ", filtered by: cat", while a null or blank filter gives nothing.
            val filterNote = if (trimmedFilter.isNullOrEmpty()) "" else ", filtered by: $trimmedFilter"
            return when (ExportFormat.ordinal(format)) {
                2 -> {
                    // A fresh formatter is made on each call, so no SimpleDateFormat instance is
                    // shared between calls. The Z pattern writes the numeric zone offset, such as
                    // +0300.
                    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                    val sb = StringBuilder("{\n  \"app\": \"Sweet Whisper\",\n  \"count\": ")
                    sb.append(list.size).append(",\n  \"filter\": ")
                        .append(if (trimmedFilter.isNullOrEmpty()) "null" else toJsonString(trimmedFilter))
                        .append(",\n  \"entries\": [")
                    for (i in 0 until list.size) {
                        val e = list[i]
                        // Commas go before every entry except the first, so with two entries the
                        // array reads [\n    {...},\n    {...}\n  ].
                        sb.append(if (i == 0) "\n" else ",\n")
                        sb.append("    {\"createdAt\": ").append(toJsonString(fmt.format(Date(e.createdAt))))
                        // An empty or null language or model is written as JSON null, so readers
                        // never see an empty string for these fields.
                        sb.append(", \"lang\": ").append(e.lang?.takeIf { it.isNotEmpty() }?.let { toJsonString(it) } ?: "null")
                        sb.append(", \"model\": ").append(e.model?.takeIf { it.isNotEmpty() }?.let { toJsonString(it) } ?: "null")
                        sb.append(", \"durationMs\": ").append(e.durationMs)
                        // A null text is exported as an empty string, so the text field is always
                        // a string.
                        sb.append(", \"text\": ").append(toJsonString(e.text ?: ""))
                        sb.append('}')
                    }
                    // An empty list closes straight after the bracket, giving "entries": [] with
                    // no blank line.
                    sb.append(if (list.isEmpty()) "]\n}\n" else "\n  ]\n}\n").toString()
                }

                1 -> {
                    val sb = StringBuilder("# Sweet Whisper — recognition history\n\n")
                    sb.append("*").append(list.size).append(" entries").append(filterNote)
                        .append("*\n\n")
                    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    for (e in list) {
                        sb.append("## ").append(fmt.format(Date(e.createdAt))).append('\n')
                        // An empty label means neither model nor language is set. The italic line
                        // is then left out entirely.
                        val tag = buildEntryLabel(e)
                        if (tag.isNotEmpty()) sb.append('*').append(tag).append("*\n")
                        sb.append('\n').append(e.text ?: "").append("\n\n")
                    }
                    sb.toString()
                }

                else -> {
                    val sb = StringBuilder("Sweet Whisper — recognition history\n")
                    sb.append(list.size).append(" entries").append(filterNote).append("\n\n")
                    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    for (e in list) {
                        sb.append(fmt.format(Date(e.createdAt)))
                        val tag = buildEntryLabel(e)
                        // The label sits on the date line after two spaces, whereas Markdown puts
                        // it on its own italic line.
                        if (tag.isNotEmpty()) sb.append("  ").append(tag)
                        sb.append('\n').append(e.text ?: "").append("\n\n")
                    }
                    sb.toString()
                }
            }
        }

        /** Compact label of the model and recognition language. */
        @JvmStatic
        fun buildEntryLabel(e: HistoryEntry): String {
            // With model "base" and language "en" the label is "base · en". With only one of them
            // it is that value alone, and with neither it is "".
            val sb = StringBuilder()
            if (!e.model.isNullOrEmpty()) sb.append(e.model)
            if (!e.lang.isNullOrEmpty()) {
                if (sb.isNotEmpty()) sb.append(" · ")
                sb.append(e.lang)
            }
            return sb.toString()
        }

        // Cached license holder, read from preferences on first use.
        @JvmField
        @Volatile
        var cachedLicense: Optional<LicenseInfo>? = null

        /** true при наличии лицензии ИЛИ при оплате через RuStore. */
        @JvmStatic
        fun hasPurchase(context: Context): Boolean {
            // Short-circuits, so the boolean flag is only read when no license is found.
            return getLicense(context) != null
                || getPreferences(context).getBoolean("rustorePurchase", false)
        }

        /** Оплата ИЛИ ещё остаётся бесплатная квота. */
        @JvmStatic
        fun isPremium(context: Context): Boolean =
            hasPurchase(context) || UiHelper.getTrialRemaining(context) > 0

        /**
         * The receiver must be a ClassReference, or the cast throws ClassCastException. Primitive
         * classes map to their wrapper, so Int::class gives java.lang.Integer, while reference
         * types come back as they are.
         */
        fun KClass<*>.getBoxedJavaClass(): Class<*> {
            val jClass = (this as ClassReference).jClass
            if (!jClass.isPrimitive) {
                return jClass
            }
            return when (jClass.name) {
                "boolean" -> Boolean::class.javaObjectType
                "byte" -> Byte::class.javaObjectType
                "char" -> Char::class.javaObjectType
                "short" -> Short::class.javaObjectType
                "int" -> Int::class.javaObjectType
                "float" -> Float::class.javaObjectType
                "long" -> Long::class.javaObjectType
                "double" -> Double::class.javaObjectType
                "void" -> Void::class.javaObjectType
                else -> jClass
            }
        }

        @JvmStatic
        fun getPreferences(context: Context): SharedPreferences =
            AudioFactory.getPreferences(context.applicationContext)

        @JvmStatic
        fun populateOptions(context: Context, listLayout: LinearLayout, items: ArrayList<TextItem>, selectedValue: Int, callback: IndexCallback?) {
            // Existing rows are removed first, so repeated calls replace the list instead of
            // appending to it.
            listLayout.removeAllViews()
            val inflater = LayoutInflater.from(context)
            for (idx in items.indices) {
                val item = items[idx]
                // option row layout
                val row = inflater.inflate(2131558554, listLayout, false)
                val labelView = row.findViewById<TextView>(2131362141)
                labelView.text = item.label
                val valueView = row.findViewById<TextView>(2131362139)
                val detail = item.value
                // The value view is only made visible when a detail exists. Otherwise it keeps
                // whatever visibility the layout gives it.
                if (detail != null) {
                    valueView.text = detail
                    valueView.visibility = View.VISIBLE
                }
                // selectedValue is compared with the position in this items list, so a filtered
                // list needs the matching index.
                if (idx == selectedValue) {
                    highlightSelected(row)
                }
                // Each row's listener carries its own index, which is the index passed back
                // through the callback.
                row.setOnClickListener(IndexClickListener(callback, idx))
                listLayout.addView(row)
            }
        }

        /** Shows the given options in a sheet dialog, with optional search field and extra action. */
        @JvmStatic
        fun showOptionsDialog(context: Context, title: String?, items: ArrayList<TextItem>, selectedValue: Int, showSearch: Boolean, callback: IndexCallback?, extraLabel: String?, extraCallback: Runnable?) {
            val value = TypedValue()
            // Uses the sheet style from the current theme when the attribute resolves, and
            // otherwise a fixed fallback style.
            val sheetStyle = if (context.theme.resolveAttribute(2130968712, value, true)) value.resourceId else 2131952351
            val sheet = BottomSheetDialog(context, sheetStyle)
            sheet.setCancelable(true)
            sheet.setCanceledOnTouchOutside(true)
            sheet.delegate.requestWindowFeature(1)
            // The edge-to-edge flag is read from the sheet's theme.
            val themeAttr = sheet.context.theme.obtainStyledAttributes(intArrayOf(2130969052))
            themeAttr.recycle()
            val themeAttrAgain = sheet.context.theme.obtainStyledAttributes(intArrayOf(2130969052))
            themeAttrAgain.recycle()
            val view = LayoutInflater.from(context).inflate(2131558553, null)
            sheet.setContentView(view)
            (view.findViewById<View>(2131362407) as TextView).text = title
            val listContainer = view.findViewById<LinearLayout>(2131362405)
            // Rows get the callback wrapped together with the sheet, while the search watcher
            // below receives the unwrapped callback plus the sheet.
            populateOptions(context, listContainer, items, selectedValue, DialogCallback(callback, 1, sheet))
            if (showSearch) {
                val searchField = view.findViewById<EditText>(2131362406)
                searchField.visibility = View.VISIBLE
                searchField.addTextChangedListener(
                    SearchTextWatcher(items, context, listContainer, callback, sheet, selectedValue)
                )
            }
            // The extra action appears only when both its label and its runnable are given; either
            // alone leaves it hidden.
            if (extraLabel != null && extraCallback != null) {
                val extraView = view.findViewById<TextView>(2131362404)
                extraView.visibility = View.VISIBLE
                extraView.text = extraLabel
                extraView.setOnClickListener(ActionClickListener(sheet, 1, extraCallback))
            }
            // Clear the background of the sheet container.
            sheet.findViewById<FrameLayout>(2131361990)?.setBackgroundResource(android.R.color.transparent)
            sheet.show()
        }

        @JvmStatic
        fun highlightSelected(row: View?) {
            // A null row is a no-op, so callers can pass a lookup result directly.
            if (row == null) {
                return
            }
            row.findViewById<View>(2131362140).visibility = View.VISIBLE
            val labelView = row.findViewById<TextView>(2131362141)
            // The colour is resolved from the theme of the row's own context.
            labelView.setTextColor(MaterialColors.getColor(row, 2130968578))
        }

        /** Current license, or null. */
        @JvmStatic
        fun getLicense(context: Context): LicenseInfo? {
            // Copying the volatile field into a local gives one consistent read for the null check
            // and the return.
            var snapshot = cachedLicense
            if (snapshot == null) {
                val token = getPreferences(context).getString("licenseToken", null)
                // The token may be null; whatever parse returns is wrapped, so a null result is
                // cached as an empty Optional.
                snapshot = Optional.ofNullable(LicenseParser.parse(token))
                cachedLicense = snapshot
            }
            return snapshot.orElse(null)
        }

        /** Оставшиеся пробные использования оверлея. */
        @JvmStatic
        fun getTrialRemaining(context: Context): Int {
            val used = getPreferences(context).getInt("overlayTrialUsed", 0)
            // With used = 50 this returns 150, and with used = 250 it returns 0 because of the
            // max. A negative stored count returns the full 200. Any purchase returns 0 whatever
            // the count.
            return if (hasPurchase(context)) 0
            else if (used < 0) 200
            else Math.max(0, 200 - used)
        }

        /** Включён ли перевод (галка) И разрешён ли премиумом/квотой. */
        @JvmStatic
        fun isTranslateEnabled(context: Context): Boolean {
            val s = getPreferences(context)
            // The stored flag is checked first, so premium status is only computed when the flag
            // is on.
            return s.getBoolean("translate", false) && isPremium(context)
        }

        /** Whether the Parakeet model's engine (sherpa-onnx, built for 64-bit processors only) runs on this device. */
        @JvmStatic
        fun supportsParakeet(context: Context): Boolean =
            android.os.Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()

        fun getParent(editorInfo: EditorInfo, safeOrigin: InputConnection?, fallback: TextView?) {
            if (safeOrigin != null && editorInfo.hintText == null) {
                // Walks up the parent chain of the view.
                var parent: ViewParent? = fallback!!.parent
                while (parent is View) {
                    parent = parent.parent
                }
            }
        }

        /**
         * Collects [runnable] into [callback]; returns the upstream error, or null when none occurred.
         * Errors thrown downstream or caused by cancellation are rethrown.
         */
        @OptIn(InternalCoroutinesApi::class)
        suspend fun runSuspend(
            runnable: Flow<Any?>,
            callback: FlowCollector<Any?>
        ): Throwable? {
            // Records the exception thrown by the downstream collector, so the outer catch can
            // tell it apart from one thrown by the upstream flow.
            val downstreamError = Ref.ObjectRef<Throwable?>()
            try {
                runnable.collect(object : FlowCollector<Any?> {
                    override suspend fun emit(value: Any?) {
                        try {
                            callback.emit(value)
                        } catch (e: Throwable) {
                            downstreamError.element = e
                            throw e
                        }
                    }
                })
            } catch (e: Throwable) {
                val fromDownstream = downstreamError.element
                // If the caught exception is the very one recorded from downstream, it skips to
                // the rethrow at the end.
                if (fromDownstream == null || fromDownstream != e) {
                    val job = coroutineContext[Job]
                    // The exception is also rethrown when it is the cancellation exception of the
                    // current, cancelled job.
                    if (job == null || !job.isCancelled || job.getCancellationException() != e) {
                        if (fromDownstream == null) {
                            // Only an upstream failure with no downstream error is returned
                            // instead of thrown.
                            return e
                        }
                        // When both failed, a cancellation never hides the real downstream error:
                        // the downstream error is thrown with the cancellation suppressed.
                        // Otherwise the upstream error is thrown with the downstream one
                        // suppressed.
                        if (e is CancellationException) {
                            fromDownstream.addSuppressed(e)
                            throw fromDownstream
                        }
                        e.addSuppressed(fromDownstream)
                        throw e
                    }
                }
                throw e
            }
            return null
        }

        /**
         * The bounds check comes first. start 2, end 5, size 4 throws IndexOutOfBoundsException,
         * while start 3, end 1, size 4 throws IllegalArgumentException. start == end is allowed as
         * an empty range.
         */
        fun checkRangeBounds(start: Int, end: Int, size: Int): Unit {
            if (start < 0 || end > size) {
                throw IndexOutOfBoundsException("fromIndex: $start, toIndex: $end, size: $size")
            } else if (start > end) {
                throw IllegalArgumentException("fromIndex: $start > toIndex: $end")
            }
        }

        @JvmStatic
        fun coerceInRange(i: Int, max: Int): Int {
            if (max < 0) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $max is less than minimum 0.")
            // Clamps to 0..max, so i = 7 with max = 5 gives 5 and i = -3 gives 0.
            return if (i < 0) 0 else if (i > max) max else i
        }

        fun computeScrollExtent(state: RecyclerState, orientation: OrientationHelper, startChild: View?, endChild: View?, layoutManager: LayoutManager, smoothScrollbarEnabled: Boolean): Int {
            if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) {
                return 0
            }
            if (!smoothScrollbarEnabled) {
                // Counts the items from the start child to the end child inclusive. Positions 3
                // and 7 give 5, whichever child comes first.
                return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1
            }
            val extent = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)
            // The pixel span of the visible children is capped at the helper's total space.
            return Math.min(orientation.totalSpace, extent)
        }

        fun computeScrollOffset(state: RecyclerState, orientation: OrientationHelper, startChild: View?, endChild: View?, layoutManager: LayoutManager, smoothScrollbarEnabled: Boolean, reverseLayout: Boolean): Int {
            if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) {
                return 0
            }
            val minPosition = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild))
            val maxPosition = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild))
            val itemsBefore = if (reverseLayout) {
                // In reverse layout the items counted as before are those after the last visible
                // position. For example, 100 items with visible positions 10 to 14 give 85.
                Math.max(0, state.itemCount - maxPosition - 1)
            } else {
                Math.max(0, minPosition)
            }
            if (!smoothScrollbarEnabled) {
                return itemsBefore
            }
            // Multiplies the average pixel size per visible item by itemsBefore, then adds how far
            // the start child is scrolled past the start padding. For example, 500 px over 5 items
            // is 100 px each; with 10 items before and a start child at -30, the offset is 1030.
            return Math.round(
                itemsBefore *
                    (Math.abs(orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)).toFloat() /
                        (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1)) +
                    (orientation.startAfterPadding - orientation.getDecoratedStart(startChild))
            )
        }

        fun computeScrollRange(state: RecyclerState, orientation: OrientationHelper, startChild: View?, endChild: View?, layoutManager: LayoutManager, smoothScrollbarEnabled: Boolean): Int {
            if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) {
                return 0
            }
            if (!smoothScrollbarEnabled) {
                return state.itemCount
            }
            // Estimates the full length as average pixels per visible item times itemCount,
            // truncated. With 100 px per item and 100 items this is 10000, the same unit as the
            // extent and offset.
            return ((orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)).toFloat() /
                (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1) *
                state.itemCount).toInt()
        }


        fun findChildViewById(viewGroup: View, id: Int): View? {
            if (viewGroup !is ViewGroup) {
                return null
            }

            for (i in 0 until viewGroup.childCount) {
                // findViewById on a child also matches the child itself. The parent view is never
                // tested, and the first match in child order wins.
                val found: View? = viewGroup.getChildAt(i).findViewById(id)
                if (found != null) {
                    return found
                }
            }
            return null
        }


        /** Maps a single type bit (1, 2, 4 … 512) to its index 0 … 9. */
        fun typeToIndex(type: Int): Int = when (type) {
            1 -> 0
            2 -> 1
            4 -> 2
            8 -> 3
            16 -> 4
            32 -> 5
            64 -> 6
            128 -> 7
            256 -> 8
            512 -> 9
            else -> throw IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=$type")
        }

        fun plusContext(base: CoroutineContext, context: CoroutineContext): CoroutineContext =
            if (context !== EmptyCoroutineContext) base + context else base
    }

    abstract fun findViewById2(id: Int): View?

    abstract fun isViewAttached(): Boolean
}
