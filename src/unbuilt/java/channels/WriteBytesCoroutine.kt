package channels

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.writeFully

/**
 * Suspendable function to write bytes to channel.
 *
 * @param channel is channel to write
 * @param bytes is a buffer to write
 * @param length is a number of bytes to write
 */
public suspend fun writeBytesCoroutine(channel: ByteChannel, bytes: ByteArray, length: Int) {
    // Only bytes 0 until length are written, so length must not exceed bytes.size.
    channel.writeFully(bytes, 0, length)
}
