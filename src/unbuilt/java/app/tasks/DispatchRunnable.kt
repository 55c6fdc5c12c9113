/*
 * Packs many small deferred actions into one Runnable: run() casts target to the type that kind
 * expects and performs that one action, usually by forwarding to a method on the target or a
 * static helper of its class. A few kinds carry their own logic, such as passing pause and stop
 * lifecycle events on according to counters, loading emoji font metadata for a callback held under
 * a lock, and continuing a side sheet's settling. A target of the wrong type fails with a
 * ClassCastException only when run() executes.
 */
package app.tasks

import activity.ActivityAction
import activity.DrawnExecutor
import android.os.Trace
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.core.impl.CameraStateRegistry
import androidx.camera.core.impl.DeferrableSurfaces
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.SilentAudioStream
import androidx.compose.material.ripple.RippleHostView
import androidx.compose.ui.contentcapture.AndroidContentCaptureManager
import androidx.compose.ui.text.input.TextInputServiceAndroid
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Q
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.e_2
import compat.LoadCallback
import concurrent.PendingFuture
import emoji.FontMetadataLoader
import futures.ResultCompleter
import graphics.TypefaceHelper
import kotlinx.coroutines.Job
import model.EmojiMetadata
import sheet.SettlingTracker
import textfield.ClearTextIconDelegate
import textfield.DropdownIconDelegate
import util.SupportFunctions
import work.TraceHelper

/** Runs one of several deferred actions on [target], chosen by [kind]. */
class DispatchRunnable(val target: Any?, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            // The nullable cast with a safe call makes a null target a no-op here; the other
            // branches use non-null casts and throw on null.
            0 -> (target as Job?)?.cancel()
            1 -> (target as CarouselLayoutManager).M()
            2 -> Camera2CameraControl.d(target as Camera2CameraControl)
            3 -> (target as CameraStateRegistry.OnOpenAvailableListener).onOpenAvailable()
            4 -> (target as CameraStateRegistry.OnConfigureAvailableListener).onConfigureAvailable()
            5 -> DeferrableSurfaces.b(target as PendingFuture)
            6 -> Futures.g(target as ResultCompleter)
            7 -> DualSurfaceProcessor.d(target as DualSurfaceProcessor)
            8 -> DualSurfaceProcessorNode.a(target as DualSurfaceProcessorNode)
            9 -> ProcessCameraProvider.b(target as ProcessCameraProvider)
            10 -> SilentAudioStream.a(target as AudioStream.AudioStreamCallback)
            11 -> RippleHostView.a(target as RippleHostView)
            12 -> AndroidContentCaptureManager.a(target as AndroidContentCaptureManager)
            13 -> TextInputServiceAndroid.a(target as TextInputServiceAndroid)
            14 -> (target as Q).run {
                // Pause is decided before stop, so with b = 0, a = 0 and c = false one run sets c,
                // passes ON_PAUSE, then passes ON_STOP and sets d; with b = 1, a = 0 and c already
                // true, only ON_STOP is passed.
                if (b == 0) {
                    c = true
                    f.e(Lifecycle.Event.ON_PAUSE)
                }
                if (a == 0 && c) {
                    f.e(Lifecycle.Event.ON_STOP)
                    d = true
                }
            }
            // Clearing after the call makes the stored runnable run at most once per assignment;
            // if it throws, the field stays set.
            15 -> (target as DrawnExecutor).run { pendingRunnable?.run(); pendingRunnable = null }
            16 -> ActivityAction.perform(target as ActivityAction)
            17 -> (target as e_2).f()
            18 -> (target as FontMetadataLoader).run {
                // Returns before fetching when no callback is registered; the same lock later
                // guards onLoaded and onFailed, so the callback is read again there rather than
                // reused.
                synchronized(lock) {
                    if (callback == null) return
                }
                try {
                    val font = fetchFonts()
                    val resultCode = font.resultCode
                    if (resultCode == 2) {
                        // only waits for the lock; the result is rejected below
                        synchronized(lock) {}
                    }
                    // Any non-zero code, 2 included, is thrown and reaches onFailed through the
                    // catch below.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    // Each Trace section is ended in its own finally, so begin and end calls stay
                    // balanced even when typeface creation or metadata reading throws.
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                    val metadata = try {
                        Trace.beginSection(TraceHelper.sectionLabel("TypefaceCompat.createFromFontInfo"))
                        val typeface = try {
                            TypefaceHelper.impl.createFromFontInfo(context, arrayOf(font), 0)
                        } finally {
                            Trace.endSection()
                        }
                        val buffer = LoadCallback.mapFile(context, font.uri)
                        // Both the mapped file and the typeface are needed to build EmojiMetadata;
                        // either one being null fails the load.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        try {
                            EmojiMetadata(typeface, SupportFunctions.readMetadata(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    synchronized(lock) {
                        callback?.onLoaded(metadata)
                    }
                    cleanUp()
                } catch (e: Throwable) {
                    synchronized(lock) {
                        callback?.onFailed(e)
                    }
                    cleanUp()
                }
            }
            19 -> (target as SettlingTracker).run {
                runnablePosted = false
                val sheetBehavior = behavior as SideSheetBehavior<*>
                val helper = sheetBehavior.i
                // While helper i reports more settling, continueSettlingToState is called again
                // with the same targetState; otherwise r receives targetState only when h equals
                // 2, and nothing happens for any other h.
                if (helper != null && helper.continueSettling()) continueSettlingToState(targetState)
                else if (sheetBehavior.h == 2) sheetBehavior.r(targetState)
            }
            20 -> (target as ClearTextIconDelegate).animateIcon(true)
            21 -> (target as DropdownIconDelegate).run {
                val popupShowing = autoCompleteTextView.isPopupShowing
                // One reading of isPopupShowing sets both the end icon's checked state and
                // dropdownPopupDirty, so the two match after this run.
                popupShowing.let { setEndIconChecked(it); dropdownPopupDirty = it }
            }
            else -> (target as TextInputLayout).d.requestLayout()
        }
    }
}
