/*
 * Groups static helpers that Java code reaches through @JvmStatic: permission and app-op checks,
 * media-type and charset parsing, decoding of buffered bytes, two Reactive Streams drain loops,
 * theme-attribute lookup, a Compose back handler and lazy-value factories. Most helpers are
 * independent pure functions of their arguments. The only shared state is three companion fields,
 * which the instance methods use to remember whether the transition-alpha calls and the reflective
 * View field can be used. drainQueue's missed-count loop relies on only one thread running it for
 * a given DrainState at a time.
 */
package app.compat.util

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Binder
import android.os.Build
import android.os.Process
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.EditText

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.view.F_2

import backhandler.LocalOnBackPressedDispatcherOwner
import backhandler.OnBackCallback

import content.Attribution

import database.DatabaseRefHolder
import database.DatabaseWrapper

import disposable.Disposable

import drain.DrainState

import exceptions.BackpressureException

import format.Formatter

import http.ContentType

import io.Source
import io.Sources

import lazy.PublicationLazy
import lazy.SynchronizedLazy
import lazy.UninitializedValue
import lazy.UnsafeLazy

import mediatype.MediaType

import queue.PlainQueue

import request.RequestCounter

import rx.DrainSubscriber

import shape.AlternateStrategy
import shape.DefaultStrategy
import shape.ShapeDrawable

import strategy.Strategy

import transition.TransitionAlpha

import typeinfo.TypeInfo

import util.Guards

import java.lang.reflect.Field
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.util.ArrayDeque
import java.util.Locale
import java.util.Objects

import kotlin.reflect.KClass

import org.reactivestreams.Subscriber

/**
 * Abstract only because of lookupValues; the open view helpers can be overridden, and the
 * companion members need no instance.
 */
abstract class CompatUtils {

    companion object {
        /**
         * Shared by every instance; it flips to false after the first NoSuchMethodError, so later
         * calls go straight to View.alpha.
         */
        @JvmField var alphaApiAvailable = true
        /**
         * Holds the reflective handle once it is found; it stays null if the lookup failed, and
         * setViewFlags then does nothing.
         */
        @JvmField var viewFlagsField: Field? = null
        /**
         * Set after the first lookup attempt, whether or not it succeeded, so reflection is tried
         * only once.
         */
        @JvmField var viewFlagsFieldFetched = false

        @JvmStatic
        fun resolveTypeToken(typeToken: TypeInfo): TypeInfo {
            val type = typeToken.kotlinType
            val classifier = type!!.arguments[0].type!!
            val kClass = classifier.classifier as KClass<*>
            return TypeInfo(kClass, classifier)
        }

        @JvmStatic
        fun toFormatter(s: String): Formatter {
            return Formatter(s)
        }

        @JvmStatic
        fun charsetOf(contentType: ContentType): Charset? {
            val charsetName = contentType.parameter("charset")
            var result: Charset? = null
            if (charsetName != null) {
                try {
                    result = Charset.forName(charsetName)
                } catch (e: IllegalArgumentException) {
                }
            }
            return result
        }

        /**
         * Returns 0 when the permission and its app op are granted, -1 when the permission is
         * denied and -2 when the app op is not allowed.
         */
        @JvmStatic
        fun checkAppOpPermission(context: Context, permission: String): Int {
            // Both ids come from this process, so selfCheck below comes down to whether
            // packageName is still the context's own name.
            val myPid = Process.myPid()
            val myUid = Process.myUid()
            var packageName: String? = context.packageName
            // A permission that maps to no app op is granted after this check alone.
            if (context.checkPermission(permission, myPid, myUid) != PackageManager.PERMISSION_DENIED) {
                val op = AppOpsManager.permissionToOp(permission)
                if (op != null) {
                    if (packageName == null) {
                        val packages = context.packageManager.getPackagesForUid(myUid)
                        // No package for the uid is reported like a denied permission.
                        if (packages == null || packages.isEmpty()) return -1
                        packageName = packages[0]
                    }

                    val selfCheck = Process.myUid() == myUid && Objects.equals(context.packageName, packageName)
                    // On API 29 and above, the first check is made for the calling uid, and only
                    // if that is allowed is the op checked again for this uid with the tag from
                    // Attribution.tagOf; a missing manager counts as MODE_IGNORED and so yields
                    // -2.
                    val mode: Int = if (selfCheck && Build.VERSION.SDK_INT >= 29) {
                        val manager = context.getSystemService(AppOpsManager::class.java)
                        var m = if (manager == null) AppOpsManager.MODE_IGNORED
                        else manager.checkOpNoThrow(op, Binder.getCallingUid(), packageName)
                        if (m == AppOpsManager.MODE_ALLOWED) {
                            val attributionTag = Attribution.tagOf(context)
                            m = if (manager == null) AppOpsManager.MODE_IGNORED
                            else manager.checkOpNoThrow(op, myUid, attributionTag)
                        }
                        m
                    } else {
                        // Below API 29, or when the package was looked up, the op is noted as a
                        // proxy op instead of only being checked.
                        context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, packageName)
                    }
                    if (mode != AppOpsManager.MODE_ALLOWED) return -2
                }
            } else {
                return -1
            }
            return PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun checkSizeAndStep(size: Int, step: Int) {
            // The message names both values only when they differ: size 0 and step 0 give the
            // size-only text, while size 2 and step -1 give the two-value text.
            require(size > 0 && step > 0) {
                if (size != step) "Both size $size and step $step must be greater than zero."
                else "size $size must be greater than zero."
            }
        }

        @JvmStatic
        fun createStrategy(version: Int): Strategy =
            if (version != 0) {
                if (version != 1) DefaultStrategy()
                else AlternateStrategy()
            } else DefaultStrategy()

        @JvmStatic
        fun decodeInput(decoder: CharsetDecoder, input: Source, limit: Int): String {
            // Reads no more than is already buffered: a limit of 100 with 40 buffered bytes reads
            // 40.
            val byteCount = minOf(limit.toLong(), input.buffer.size).toInt()
            val sb = StringBuilder(byteCount)
            // The decoder is used only for its charset. UTF-8 takes the direct reader, and any
            // other charset reads raw bytes and converts them with that charset.
            val charset = decoder.charset()!!

            if (charset == Charsets.UTF_8) {
                val text = Sources.readUtf8(input, byteCount.toLong())
                sb.append(text)
            } else {
                Guards.checkSource(input)
                val bytes = Sources.readByteArray(input, byteCount)
                sb.append(bytes.toString(charset))
            }

            return sb.toString()
        }

        // Emits queued values while requests remain; fails the subscriber when none are left.
        @JvmStatic
        fun drainQueue(q: PlainQueue, subscriber: DrainSubscriber, cancel: Disposable?, state: DrainState) {
            // The missed count starts at 1 for this call's own entry; emptying the queue subtracts
            // it from wip and exits only when the result is 0, so a signal that arrives during the
            // loop forces another pass.
            var missed = 1

            do {
                // done is read before the poll, so if producers set done only after their last
                // offer, seeing done together with an empty poll means no value can still arrive.
                val d = state.done
                val v = q.poll()
                val empty = v == null

                if (state.cancelled) {
                    q.clear()
                    cancel?.dispose()
                    return
                }

                // Once the source is done, a stored error wins over values still queued, which are
                // cleared; completion waits until the queue has been drained.
                if (d) {
                    val ex = state.error
                    if (ex != null) {
                        q.clear()
                        subscriber.onError(ex)
                        cancel?.dispose()
                        return
                    }
                    if (empty) {
                        subscriber.onComplete()
                        cancel?.dispose()
                        return
                    }
                }

                if (empty) {
                    missed = state.wip.addAndGet(-missed)
                    if (missed == 0) return
                    continue
                }

                val r = state.requested.get()
                // requested == Long.MAX_VALUE means unbounded, so that count is never decremented;
                // a value is counted as produced only when accept reports that it was emitted.
                if (r != 0L) {
                    val expectedEmission = state.accept(subscriber, v)
                    if (expectedEmission) {
                        if (r != Long.MAX_VALUE) state.produced(1)
                    }
                    continue
                }

                // With no outstanding requests, the polled value is dropped and the subscriber
                // fails rather than waiting for more demand.
                q.clear()
                cancel?.dispose()
                subscriber.onError(
                    BackpressureException("Could not emit value due to lack of requests.")
                )
                return
            } while (!state.cancelled)

            // Reached only when cancellation is seen after a continue, so the queue is cleared
            // without signalling the subscriber.
            q.clear()
            cancel?.dispose()
        }

        @JvmStatic fun parseMediaType(mediaTypeString: String): MediaType {
            // lookingAt anchors the type/subtype match at the start without requiring it to cover
            // the whole string; the parameters are then matched one at a time from where it ended.
            val typeSubtypeMatcher = MediaType.TYPE_SUBTYPE.matcher(mediaTypeString)
            if (!typeSubtypeMatcher.lookingAt()) {
                throw IllegalArgumentException("No subtype found for: \"$mediaTypeString\"")
            }

            // Type and subtype are lowercased with Locale.US so that locale case rules do not
            // change the result.
            val type = typeSubtypeMatcher.group(1).lowercase(Locale.US)
            val subtype = typeSubtypeMatcher.group(2).lowercase(Locale.US)

            val parameterNamesAndValues = mutableListOf<String?>()
            val parameterMatcher = MediaType.PARAMETER.matcher(mediaTypeString)
            var s = typeSubtypeMatcher.end()
            while (s < mediaTypeString.length) {
                parameterMatcher.region(s, mediaTypeString.length)
                // Each parameter must match exactly at position s, so unmatched text anywhere
                // after the subtype throws IllegalArgumentException with the rest of the string in
                // the message.
                require(parameterMatcher.lookingAt()) { "Parameter is not formatted correctly: \"${mediaTypeString.substring(s)}\" for: \"$mediaTypeString\"" }
                val name = parameterMatcher.group(1)
                // A match without a name still moves s past the matched text, so the loop keeps
                // advancing.
                if (name == null) {
                    s = parameterMatcher.end()
                    continue
                }
                val token = parameterMatcher.group(2)
                // An unquoted token wrapped in single quotes loses them when something is inside:
                // 'abc' becomes abc, while '' (length 2) is kept as is; with no token, group 3's
                // text is used.
                val value: String? =
                    if (token == null) parameterMatcher.group(3)
                    else if (token.startsWith("'") && token.endsWith("'") && token.length > 2) token.substring(1, token.length - 1)
                    else token
                parameterNamesAndValues.add(name)
                parameterNamesAndValues.add(value)
                s = parameterMatcher.end()
            }
            parameterNamesAndValues.toTypedArray()
            return MediaType(mediaTypeString, type, subtype)
        }

        @JvmStatic
        fun getDatabaseWrapper(refHolder: DatabaseRefHolder, sqLiteDatabase: SQLiteDatabase): DatabaseWrapper {
            var wrapper = refHolder.wrapper
            // Caches one wrapper per holder and replaces it whenever the holder's wrapper belongs
            // to a different database, so callers always get a wrapper for the database they
            // passed.
            if (wrapper == null || wrapper.database != sqLiteDatabase) {
                wrapper = DatabaseWrapper(sqLiteDatabase)
                refHolder.wrapper = wrapper
            }
            return wrapper
        }

        // The top bit of the counters marks a terminal state; the lower bits count requests.
        @JvmStatic
        fun drainRequested(
            requested: Long,
            subscriber: Subscriber<Any>,
            q: ArrayDeque<Any>,
            mainRequested: RequestCounter,
            mainCancelled: RequestCounter
        ): Boolean {
            var r = requested
            // e starts with requested's top bit and a zero count, so the inner loop emits until e
            // reaches r; for example r = MIN_VALUE + 3 gives exactly three emissions.
            var e = r and Long.MIN_VALUE

            while (true) {
                while (e != r) {
                    // Any throw from reading the cancel flag that Guards.throwIfFatal lets through
                    // counts as cancelled.
                    var d = try { mainCancelled.cancelled } catch (ex: Throwable) {
                        Guards.throwIfFatal(ex); true
                    }
                    // true means this drain has ended, through cancellation or completion; false
                    // means demand ran out with items possibly still queued.
                    if (d) return true

                    val t = q.poll()
                    if (t == null) {
                        subscriber.onComplete()
                        return true
                    }
                    subscriber.onNext(t)
                    e++
                }

                var d = try { mainCancelled.cancelled } catch (ex: Throwable) {
                    Guards.throwIfFatal(ex); true
                }
                if (d) return true

                if (q.isEmpty()) {
                    subscriber.onComplete()
                    return true
                }

                // If requested has not changed, the emitted count (low bits only) is subtracted.
                // Continuing the example, MIN_VALUE + 3 minus 3 leaves MIN_VALUE, the low bits are
                // zero and the method returns false; a larger value means new demand arrived and
                // emission resumes.
                r = mainRequested.get()
                if (r == e) {
                    r = mainRequested.addAndGet(-(e and Long.MAX_VALUE))
                    if ((r and Long.MAX_VALUE) == 0L) return false
                    e = r and Long.MIN_VALUE
                }
            }
        }

        @JvmStatic fun resolveThemeAttribute(context: Context, attrRes: Int): TypedValue? {
            val typedValue = TypedValue()
            // resolveRefs follows references in the theme, so the value returned is the final one;
            // null means the theme does not set the attribute.
            return if (context.theme.resolveAttribute(attrRes, typedValue, /* resolveRefs= */ true)) {
                typedValue
            } else {
                null
            }
        }

        @JvmStatic
        fun resolveRequiredThemeAttribute(
            context: Context,
            attrRes: Int,
            customFailureHelpMessage: String
        ): TypedValue {
            // The message combines the caller's text with the attribute's full resource name,
            // which getResourceName looks up from attrRes.
            return resolveThemeAttribute(context, attrRes)
                ?: throw IllegalArgumentException(
                    String.format(
                        "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                        customFailureHelpMessage,
                        context.resources.getResourceName(attrRes)
                    )
                )
        }

        @JvmStatic fun updateElevation(view: View, bg: ShapeDrawable) {
            var elevation: Float
            val layer = bg.state.overlay
            // Elevation is computed only while the drawable's overlay is enabled; otherwise the
            // stored value is left as it was.
            if (layer != null && layer.enabled) {
                elevation = 0f
                var ancestor = view.parent
                // Sums F_2.e over each ancestor and stops at the first parent that is not a View.
                while (ancestor is View) {
                    elevation += F_2.e(ancestor)
                    ancestor = ancestor.parent
                }
            } else {
                return
            }
            // Invalidates only on a change, so repeated calls with an unchanged hierarchy do no
            // drawing work.
            if (bg.state.parentElevation != elevation) {
                bg.state.parentElevation = elevation
                bg.invalidateElevation()
            }
        }

        @JvmStatic fun hasInputType(editText: EditText): Boolean =
            editText.inputType != InputType.TYPE_NULL

        @JvmStatic
        fun withCharset(contentType: ContentType, charset: Charset): ContentType {
            val mainType = contentType.contentType.lowercase(Locale.ROOT)
            // Only a main type of text (compared case-insensitively through Locale.ROOT) gets the
            // charset; text/html gains it, while application/json comes back unchanged.
            return if (mainType == "text") contentType.withCharsetName(Strategy.charsetName(charset)) else contentType
        }

        @JvmStatic fun isUtf8LeadByte(b: Byte): Boolean {
            // Kotlin's Byte is signed, so this compares in -128..127, not in 0..255.
            return b > -65
        }

        @JvmStatic
        @Composable
        fun BackHandler(enabled: Boolean, onBack: () -> Unit) {
            // The callback reads the latest onBack through this state, so the lambda can change on
            // recomposition without recreating the callback.
            val currentOnBack = rememberUpdatedState(onBack)
            // remember keeps a single callback for the lifetime of this composition, so it is
            // registered once rather than on every recomposition.
            val backCallback = remember {
                OnBackCallback(enabled, currentOnBack)
            }

            // On every successful composition, update the callback with the `enabled` value
            // to tell it whether it should be enabled or not
            SideEffect {
                backCallback.isEnabled = enabled
            }

            // Throws during composition if no dispatcher owner has been provided.
            val backDispatcher =
                LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
                    ?: error("No OnBackPressedDispatcherOwner was provided via LocalOnBackPressedDispatcherOwner")
            val lifecycleOwner = LocalLifecycleOwner.current

            // Keyed on both owner and dispatcher: if either changes, the callback is removed and
            // added again to the new pair.
            DisposableEffect(lifecycleOwner, backDispatcher) {
                backDispatcher.addCallback(lifecycleOwner, backCallback)
                onDispose {
                    backCallback.remove()
                }
            }
        }

        @JvmStatic fun <E> createLazy(mode: LazyThreadSafetyMode, block: () -> E): Lazy<E> {
            // The when covers all three enum values, so it needs no else branch.
            return when (mode) {
                LazyThreadSafetyMode.SYNCHRONIZED -> SynchronizedLazy(block)
                LazyThreadSafetyMode.PUBLICATION -> {
                    // The initializer and stored value are assigned before the object is returned,
                    // so no caller sees it half set up.
                    val created = PublicationLazy<E>()
                    created.initializer = block
                    created.storedValue = UninitializedValue.INSTANCE
                    created
                }
                LazyThreadSafetyMode.NONE -> {
                    val created = UnsafeLazy<E>()
                    created.initializer = block
                    created.storedValue = UninitializedValue.INSTANCE
                    created
                }
            }
        }

        @JvmStatic fun <E> unsafeLazy(block: () -> E): SynchronizedLazy<E> {
            return SynchronizedLazy(block)
        }
    }

    abstract fun lookupValues(name: String, list: List<Any?>): List<Any?>

    open fun getAlpha(view: View): Float {
        // Tries TransitionAlpha first and falls back to View.alpha once the method is found to be
        // missing at runtime.
        if (alphaApiAvailable) {
            try {
                return TransitionAlpha.get(view)
            } catch (e: NoSuchMethodError) {
                alphaApiAvailable = false
            }
        }
        return view.alpha
    }

    open fun setAlpha(view: View, alpha: Float) {
        if (alphaApiAvailable) {
            try {
                // Returns on success so the plain View.alpha setter runs only as the fallback.
                TransitionAlpha.set(view, alpha)
                return
            } catch (e: NoSuchMethodError) {
                alphaApiAvailable = false
            }
        }
        view.alpha = alpha
    }

    open fun setViewFlags(view: View, mask: Int) {
        if (!viewFlagsFieldFetched) {
            try {
                // The field is private to View, so it is made accessible before use.
                viewFlagsField = View::class.java.getDeclaredField("mViewFlags").apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ")
            }
            viewFlagsFieldFetched = true
        }
        val field = viewFlagsField
        if (field != null) {
            try {
                val flags = field.getInt(view)
                // Clears the bits in 0xC from the current flags and ORs in mask; an
                // IllegalAccessException leaves the view unchanged.
                field.setInt(view, mask or (flags and 0xC.inv()))
            } catch (e: IllegalAccessException) {
            }
        }
    }
}
