/*
 * Gives callers a static way to run a suspending block as a future: it builds a FutureResolver
 * from the context, CoroutineStart.DEFAULT and the block, and returns the CompleterFuture that
 * SupportFunctions.getFuture makes from it.
 */
package app.tasks

import futures.CompleterFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import util.SupportFunctions
import kotlin.coroutines.CoroutineContext

abstract class FutureLauncher {

    companion object {

        /** Launches [block] in [context] and returns a [CompleterFuture] for its result. */
        @JvmStatic
        fun launchFuture(
            context: CoroutineContext,
            block: suspend CoroutineScope.() -> Any?
        ): CompleterFuture {
            return SupportFunctions.getFuture(FutureResolver(context, CoroutineStart.DEFAULT, block))
        }
    }
}
