/*
 * Bundles many deferred tasks into one Runnable holding up to three arguments and an integer kind;
 * run() casts owner, completer and arg to the types that kind expects and performs that task.
 * Several kinds just forward to a static helper of a CameraX, audio, HiveMQ MQTT or WebRTC class.
 * Others run a flag-guarded function into a ResultCompleter, report a finished worker to its
 * listeners, cancel work specs listed under a name, or start loading an emoji font config with a
 * given executor. The two secondary constructors fix the kind, so callers need not pass the
 * number.
 */
package app.tasks

import android.content.Context
import androidx.camera.core.ImageProcessor
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.InternalImageProcessor
import androidx.camera.core.processing.SurfaceEdge
import androidx.camera.core.processing.SurfaceProcessorNode
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.audio.AudioSource
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.BufferedAudioStream
import androidx.work.impl.WorkDatabase
import com.hivemq.client.internal.mqtt.handler.disconnect.MqttDisconnectHandler
import com.hivemq.client.internal.mqtt.message.disconnect.MqttDisconnect
import com.hivemq.client.internal.rx.CompletableFlow
import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame
import app.profile.CompatWrapper
import cancel.WorkCanceller
import compat.CompatHelper
import compat.LoadCallback
import database.SqlQuery
import emoji.FontMetadataLoader
import emoji.ShutdownCallback
import extras.WorkerExtras
import futures.CompleterFuture
import futures.ResultCompleter
import model.WorkIds
import model.WorkLauncher
import work.ExecutionCallback
import work.StartToken
import work.WorkProcessor
import work.WorkRuntime
import work.WorkerRunner
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

/** Runs one of several deferred tasks on [owner], [completer] and [arg], chosen by [kind]. */
class TaskRunnable(val owner: Any?, val completer: Any?, val arg: Any?, val kind: Int) : Runnable {

    /**
     * Fixes kind 6; arg comes before completer in this parameter list but after it in the primary
     * constructor, and the delegation puts them back in primary order.
     */
    constructor(owner: InternalImageProcessor, arg: ImageProcessor.Request, completer: ResultCompleter) : this(owner, completer, arg, 6)
    /**
     * Fixes kind 1, which runs the same steps as kind 0.
     */
    constructor(owner: AtomicBoolean, completer: ResultCompleter, arg: Function0<*>) : this(owner, completer, arg, 1)

    override fun run() {
        when (kind) {
            0 -> (completer as ResultCompleter).run {
                // The function runs only while the flag is false; when it is true the completer is
                // left untouched. A throw from the function goes to setException instead of out of
                // run().
                if (!(owner as AtomicBoolean).get()) try {
                    set((arg as Function0<*>).invoke())
                } catch (e: Throwable) {
                    setException(e)
                }
            }
            1 -> (completer as ResultCompleter).run {
                if (!(owner as AtomicBoolean).get()) try {
                    set((arg as Function0<*>).invoke())
                } catch (e: Throwable) {
                    setException(e)
                }
            }

            2 -> (owner as WorkProcessor).run {
                // Blocks until the worker's future finishes; an interrupt or a failed future both
                // yield reschedule = true, while a normal result supplies its Boolean.
                val reschedule = try {
                    (completer as CompleterFuture).delegate.get() as Boolean
                } catch (e: InterruptedException) {
                    true
                } catch (e: ExecutionException) {
                    true
                }
                synchronized(lock) {
                    val generationalId = WorkIds.generationalId((arg as WorkerRunner).workSpec)
                    val id = generationalId.workSpecId
                    // Identity check: the worker is cleaned up only if the runner stored for this
                    // id is this exact instance, so another runner under that id stays.
                    if (getWrapper(id) === arg) {
                        cleanUpWorker(id)
                    }
                    WorkLog.get().debug(WorkProcessor.TAG, WorkProcessor::class.java.simpleName + " " + id + " executed; reschedule = " + reschedule)
                    // Listeners are notified while lock is still held, each with the generational
                    // id and the reschedule flag.
                    for (listener in (listeners as ArrayList<ExecutionCallback>)) {
                        listener.onExecuted(generationalId, reschedule)
                    }
                }
            }

            3 -> ((owner as WorkLauncher).processor as WorkProcessor).startWork(completer as StartToken, arg as WorkerExtras)

            4 -> {
                val queries = (owner as WorkDatabase).u()
                // The work name comes from completer and fills the single ? placeholder; for a
                // name with spec A in state 2 and spec B in state 1, only B's id is returned.
                val query = SqlQuery.acquire(
                    1,
                    "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)"
                )
                query.bindString(1, completer as String)
                val database = queries.database
                database.b()
                val cursor = database.m(query, null)
                // Ids are copied into a list first, and the finally closes the cursor and releases
                // the query even if reading throws, before any cancellation runs.
                val ids = try {
                    val list = ArrayList<String>(cursor.count)
                    while (cursor.moveToNext()) {
                        list.add(cursor.getString(0))
                    }
                    list
                } finally {
                    cursor.close()
                    query.release()
                }
                // Each id is cancelled separately; when no rows match, nothing is cancelled.
                for (id in ids) {
                    WorkCanceller.cancelWork(arg as WorkRuntime, id)
                }
            }

            5 -> DefaultSurfaceProcessor.m(owner as DefaultSurfaceProcessor, completer as Runnable, arg as Runnable)
            6 -> InternalImageProcessor.b(owner as InternalImageProcessor, arg as ImageProcessor.Request, completer as ResultCompleter)
            7 -> SurfaceProcessorNode.a(owner as SurfaceProcessorNode, completer as SurfaceEdge, arg as Map.Entry<*, *>)
            8 -> DualSurfaceProcessor.a(owner as DualSurfaceProcessor, completer as Runnable, arg as Runnable)
            9 -> AudioSource.b(owner as AudioSource, completer as Executor, arg as AudioSource.AudioSourceCallback)
            10 -> BufferedAudioStream.e(owner as BufferedAudioStream, completer as AudioStream.AudioStreamCallback, arg as Executor)
            11 -> MqttDisconnectHandler.v(owner as MqttDisconnectHandler, completer as MqttDisconnect, arg as CompletableFlow)

            12 -> (owner as CompatWrapper).run {
                val callback = completer as LoadCallback
                val executor = arg as ThreadPoolExecutor
                try {
                    // A null font config is turned into an exception so it takes the same catch
                    // path as any other failure.
                    val provider = CompatHelper.createFontConfig(delegate as Context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val loader = provider.loader as FontMetadataLoader
                    // The executor is assigned under the loader's lock, the lock
                    // FontMetadataLoader also holds around its callback checks.
                    synchronized(loader.lock) { loader.executor = executor }
                    provider.loader.load(ShutdownCallback(callback, executor))
                } catch (e: Throwable) {
                    callback.onFailed(e)
                    // On this failure path the caller is told through onFailed and the executor is
                    // shut down here.
                    executor.shutdown()
                }
            }

            13 -> EglRenderer.e(owner as EglRenderer, completer as CountDownLatch, arg as EglRenderer.FrameListener)

            else -> VideoFileRenderer.d(owner as VideoFileRenderer, completer as VideoFrame.I420Buffer, arg as VideoFrame)
        }
    }
}
