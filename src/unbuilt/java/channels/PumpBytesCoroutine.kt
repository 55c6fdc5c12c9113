package channels

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.pool.ByteArrayPool
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Suspendable function to pump bytes from [src] channel to [dst] and [dst2] channels.
 *
 * Reads bytes from [src] until it is closed and writes each chunk to both
 * [dst] and [dst2] concurrently. On failure all three channels are cancelled.
 * Closes both destination channels at the end.
 *
 * @param src is source channel
 * @param dst is destination channel
 * @param dst2 is destination channel
 */
public suspend fun CoroutineScope.pumpBytesCoroutine(src: ByteReadChannel, dst: ByteChannel, dst2: ByteChannel) {
    val pool = ByteArrayPool
    val buffer = pool.borrow()
    try {
        while (!src.isClosedForRead) {
            val count = src.readAvailable(buffer, 0, buffer.size)
            // A read of zero bytes writes nothing and goes back to the closed check.
            if (count <= 0) continue
            // Both writes share one buffer, so both must finish before the next read overwrites
            // it.
            listOf(
                async { writeBytesCoroutine(dst, buffer, count) },
                async { writeBytesDuplicateCoroutine(dst2, buffer, count) }
            ).awaitAll()
        }
        // Rethrowing the source's failure makes the catch cancel all three channels.
        src.closedCause?.let { throw it }
    } catch (cause: Throwable) {
        src.cancel(cause)
        dst.cancel(cause)
        dst2.cancel(cause)
    } finally {
        // The buffer goes back to the pool only after the writes using it have finished.
        pool.recycle(buffer)
        dst.close()
        dst2.close()
    }
}
