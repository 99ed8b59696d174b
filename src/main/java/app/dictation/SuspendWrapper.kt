/*
 * Adapts values emitted into a flow to one of three targets, chosen by `kind`. Kind 0 forwards a
 * constraints state and its WorkSpec to a listener. Kind 1 forwards to a downstream collector and
 * records any failure. Every other kind first invokes a suspend callback and then forwards the
 * value.
 */
package app.dictation

import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.OnConstraintsStateChangedListener
import androidx.work.impl.model.WorkSpec
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class SuspendWrapper : FlowCollector<Any?> {
    @JvmField
    val kind: Int
    @JvmField
    val delegate: Any?
    @JvmField
    val continuation: Any?

    constructor(func: FlowCollector<Any?>, completion: suspend (Any?) -> Unit) {
        this.kind = 2
        this.delegate = func
        this.continuation = completion
    }

    constructor(target: Any?, type: Int, context: Any?) {
        this.kind = type
        this.delegate = target
        this.continuation = context
    }

    @Suppress("TooGenericExceptionCaught", "UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        // For kind 0, `continuation` holds the WorkSpec and each value must be a ConstraintsState.
        when (kind) {
            0 -> {
                val stream = value as ConstraintsState
                val dialogFragment = continuation as WorkSpec
                (delegate as OnConstraintsStateChangedListener).onConstraintsStateChanged(dialogFragment, stream)
            }
            1 -> {
                try {
                    (delegate as FlowCollector<Any?>).emit(value)
                } catch (e: Throwable) {
                    // Records the failure as coming from the downstream collector before rethrowing.
                    (continuation as Ref.ObjectRef<Throwable?>).element = e
                    throw e
                }
            }
            else -> {
                (continuation as suspend (Any?) -> Unit).invoke(value)
                (delegate as FlowCollector<Any?>).emit(value)
            }
        }
    }
}
