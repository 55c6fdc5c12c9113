package channels

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.writeFully

/**
 * Suspendable function to write bytes to duplicate channel.
 *
 * @param dstDuplicate is channel to write
 * @param bytes is a buffer to write
 * @param length is a number of bytes to write
 */
public suspend fun writeBytesDuplicateCoroutine(dstDuplicate: ByteChannel, bytes: ByteArray, length: Int) {
    // Only the range 0 until length is written, and length must be within bytes.size.
    dstDuplicate.writeFully(bytes, 0, length)
}
