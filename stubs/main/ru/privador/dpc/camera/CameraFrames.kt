// Stand-in for the device camera (CameraX is not served and a camera is a device): while open, it hands
// the caller a grey-scale frame every 200 ms, read from the image file named by the system property
// "privador.camera.image" (PNG/JPEG/GIF/BMP). No file set or readable: no frames, like a camera seeing nothing.
package ru.privador.dpc.camera

import java.io.File
import javax.imageio.ImageIO

object CameraFrames {
    const val IMAGE_PROPERTY = "privador.camera.image"

    /** Starts delivering frames on a background thread: [onFrame] gets luminance bytes, width, height. */
    fun open(onFrame: (luminance: ByteArray, width: Int, height: Int) -> Unit): AutoCloseable {
        val thread = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val img = System.getProperty(IMAGE_PROPERTY)
                        ?.let { runCatching { ImageIO.read(File(it)) }.getOrNull() }
                    if (img != null) {
                        val y = ByteArray(img.width * img.height)
                        for (row in 0 until img.height) for (col in 0 until img.width) {
                            val rgb = img.getRGB(col, row)
                            val lum = (((rgb shr 16) and 0xFF) * 299 + ((rgb shr 8) and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000
                            y[row * img.width + col] = lum.toByte()
                        }
                        onFrame(y, img.width, img.height)
                    }
                    Thread.sleep(200)
                }
            } catch (_: InterruptedException) {
            }
        }
        thread.isDaemon = true
        thread.name = "camera-standin"
        thread.start()
        return AutoCloseable { thread.interrupt() }
    }
}
