package channels

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.close
import io.ktor.utils.io.core.copy
import io.ktor.utils.io.readRemaining
import io.ktor.utils.io.writePacket

/**
 * Suspendable function to copy channels.
 *
 * Copies bytes from [src] to both [dst] and [dst2] in chunks of up to 4096 bytes
 * while [src] is open and at least one destination is still writable.
 * Both destinations are flushed and closed at the end.
 *
 * @param src source channel
 * @param dst destination channel
 * @param dst2 second destination channel
 */
public suspend fun copyChannelCoroutine(src: ByteReadChannel, dst: ByteChannel, dst2: ByteChannel) {
    try {
        // Copying continues while the source is open and at least one destination can still take
        // bytes.
        while (!src.isClosedForRead && (!dst.isClosedForWrite || !dst2.isClosedForWrite)) {
            src.readRemaining(4096L).use { packet ->
                try {
                    // Each destination gets its own copy, so one write cannot use up the bytes the
                    // other needs.
                    dst.writePacket(packet.copy())
                    dst2.writePacket(packet.copy())
                } catch (cause: Throwable) {
                    src.cancel(cause)
                    dst.close(cause)
                    dst2.close(cause)
                }
            }
        }
        // Rethrowing the source's failure sends it to the catch below, which closes both
        // destinations with it.
        src.closedCause?.let { throw it }
    } catch (cause: Throwable) {
        dst.close(cause)
        dst2.close(cause)
    } finally {
        dst.flushAndClose()
        dst2.flushAndClose()
    }
}
