/*
 * Wraps a SuspensionStack and presents its suspensions array as a chain of coroutine stack frames.
 * Successive callerFrame reads walk down from lastSuspensionIndex, and context comes from the
 * topmost non-null suspension that is not this object. Resuming either passes a failure to the
 * owner's root or restarts the owner's loop.
 */
package app.compat.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

class FrameContinuation(val owner: SuspensionStack) : Continuation<Any?>, CoroutineStackFrame {

    /**
     * Int.MIN_VALUE marks that no frame walk is in progress.
     */
    var index = Int.MIN_VALUE

    override val callerFrame: CoroutineStackFrame?
        get() {
            // Falls back to the placeholder frame when the slot cannot be read
            var frame: Continuation<*>? = FailedFrame.placeholder
            // Each read moves index down by one: with lastSuspensionIndex 2, reads return slots 2,
            // 1 and 0, then null, which also resets the walk.
            if (index == Int.MIN_VALUE) index = owner.lastSuspensionIndex
            val next = index
            if (next < 0) {
                index = Int.MIN_VALUE
                frame = null
            } else {
                try {
                    val candidate = owner.suspensions[next]
                    if (candidate != null) {
                        index = next - 1
                        frame = candidate
                    }
                } catch (e: Throwable) {
                }
            }
            // An empty slot or a failed read leaves the placeholder, which is returned only if it
            // is a CoroutineStackFrame.
            return frame as? CoroutineStackFrame
        }

    override val context: CoroutineContext
        get() {
            val suspensions = owner.suspensions;
            var next = owner.lastSuspensionIndex;
            var candidate = if (next >= 0) suspensions[next] else null
            if (candidate !== this && candidate != null) return candidate.context;
            while (--next >= 0) {
                candidate = owner.suspensions[next];
                if (candidate !== this && candidate != null) {
                    return candidate.context
                }
            }
            // Throws when no other suspension is stored.
            throw IllegalStateException("Not started");
        }

    override val stackTraceElement: StackTraceElement?
        get() = null

    override fun resumeWith(result: Result<Any?>) {
        return if (result.isFailure) {
            owner.resumeRootWith(Result.failure(result.exceptionOrNull()!!))
        } else {
            // A successful result's value is ignored; the owner's loop continues on its own.
            owner.loop(false)
        }
    }
}
