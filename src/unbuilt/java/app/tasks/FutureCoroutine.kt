/*
 * Adapts a suspending block to a ResultCompleter, reporting one outcome per call.
 */
package app.tasks

import futures.ResultCompleter
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/** Runs [block] and hands its outcome to [completer]. */
class FutureCoroutine(
    val block: suspend CoroutineScope.() -> Any?,
    val completer: ResultCompleter
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Cancellation is caught before Throwable, so it completes the completer as cancelled
        // instead of as a failure.
        try {
            completer.set(scope.block())
        } catch (e: CancellationException) {
            completer.setCancelled()
        } catch (throwable: Throwable) {
            completer.setException(throwable)
        }
    }

}
