/*
 * Gathers unrelated static helpers in the companion of an abstract class whose abstract members
 * describe swipe-to-dismiss geometry and timing for a view in a CoordinatorLayout. The helpers
 * cover several areas: EdgeEffect pulls that branch on API level, folding and key lookup on
 * execution contexts, a fast path for subscribing to Callable reactive sources, and a check of
 * content-URI-triggered work against a configured limit. Others URL-decode parameters, build a
 * handshake record from an SSLSession, find Java classes for type objects and copy outgoing bodies
 * into a byte channel. The companion holds no fields, so the helpers share no state of their own
 * and can be called in any order.
 */
package app.core

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.EdgeEffect
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.work.impl.WorkDatabase
import app.error.ResponseException
import app.error.UnexpectedContentException
import body.EmptyBody
import channels.ChannelCopy
import checks.ObjectChecks
import content.ByteArrayBody
import content.OutgoingBody
import content.ReadChannelBody
import content.WriteChannelBody
import contexts.ContextCombiner
import contexts.ContextElement
import contexts.ContextKey
import contexts.EmptyExecutionContext
import contexts.ExecutionContext
import headers.ValueMap
import http.ParameterSource
import http.ParameterValues
import http.ParameterValuesImpl
import http.UrlDecoding
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writer
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.TypeReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import lists.ImmutableLists
import operations.WorkContinuation
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import pipeline.ChannelBody
import pipeline.WriteBodyBlock
import reactive.Mapper
import reflection.TypeClass
import reflection.TypeProjection
import reflection.Variance
import resources.DrawableManager
import room.RoomQuery
import subscriptions.EmptySubscription
import subscriptions.ScalarSubscription
import support.Plugins
import support.Utils
import tls.CertificateListSupplier
import tls.Cipher
import tls.SessionHandshake
import widget.EdgeEffectApi21
import widget.EdgeEffectApi31
import work.WorkConfiguration
import java.io.IOException
import java.util.concurrent.Callable
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

/**
 * Subclasses supply the numbers and decisions for a swipe-to-dismiss behaviour; no member shown
 * here calls these abstract members, so their meaning is set by implementers and their callers.
 */
abstract class CoreHelpers {
    abstract fun onFlingDismiss(p0: View, p1: Float): Boolean
    abstract fun applyMargins(v: ViewGroup.MarginLayoutParams, p0: Int, p1: Int)
    abstract fun getMarginStart(v: ViewGroup.MarginLayoutParams): Int
    abstract fun getFraction(p: Int): Float
    abstract fun getDismissDistance(): Int
    abstract fun getMaxSwipeDistance(): Int
    abstract fun getSwipeDirection(): Int
    abstract fun getSettleDuration(): Int
    abstract fun getViewOffset(p: View): Int
    abstract fun getLayoutInset(p: CoordinatorLayout): Int
    abstract fun getSwipeOrder(): Int
    abstract fun isDismissableAt(p: Float): Boolean
    abstract fun canDismiss(p: View): Boolean
    abstract fun isDismissFling(p0: Float, p1: Float): Boolean

    companion object {
        /**
         * Pulls [edgeEffect] by [deltaDistance]. Below API 31 the pull is applied and
         * [deltaDistance] is returned as the consumed distance.
         */
        @JvmStatic
        fun onPullDistanceCompat(
            edgeEffect: EdgeEffect,
            deltaDistance: Float,
            displacement: Float
        ): Float {
            // On API 31 and above the platform reports how much of the pull it actually consumed,
            // which can be less than deltaDistance; older platforms cannot report this, so the
            // whole delta counts as consumed, e.g. a pull of 0.2 returns 0.2.
            return if (Build.VERSION.SDK_INT >= 31) {
                EdgeEffectApi31.onPullDistance(edgeEffect, deltaDistance, displacement)
            } else {
                // The return of the older pull is not used; deltaDistance is returned whatever it
                // did.
                EdgeEffectApi21.onPull(edgeEffect, deltaDistance, displacement)
                deltaDistance
            }
        }

        /**
         * Folds [context] into [initial]; an empty [context] leaves [initial] unchanged.
         */
        @JvmStatic
        fun foldContext(context: ExecutionContext, initial: ContextElement): ExecutionContext {
            // Identity comparison against the empty singleton skips the fold, so an empty context
            // returns initial itself rather than a combined copy.
            return if (context !== EmptyExecutionContext.INSTANCE) {
                // The fold starts from initial and combines each element of context through the
                // combiner; if the result is not an ExecutionContext, the cast throws
                // ClassCastException.
                context.fold(initial, ContextCombiner(1)) as ExecutionContext
            } else {
                initial
            }
        }

        /**
         * The exception is not thrown here; it is handed to Plugins.onError, and the message names
         * the class twice, e.g. for class a.B it reads "subscribe with a(n) a.B multiple times".
         */
        @JvmStatic
        fun reportDuplicateSubscription(clazz: Class<*>) {
            val className = clazz.name
            Plugins.onError(
                ResponseException(
                    "It is not allowed to subscribe with a(n) $className multiple times. " +
                            "Please create a fresh instance of $className and subscribe that to the target source instead."
                )
            )
        }

        /**
         * Tries to subscribe to a Callable source, mapping its value with [mapper].
         * @param mapper mapping function
         * @param source Callable source
         * @param s Subscriber that receiving the upstream data
         * @return true if [source] is a Callable and was handled here, otherwise false
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : Any, R : Any> subscribeToCallable(
            mapper: Mapper<in T, out Publisher<out R>>,
            source: Publisher<*>,
            s: Subscriber<R>
        ): Boolean {
            // False means nothing was sent to s, so the caller must subscribe to a non-Callable
            // source on its own.
            if (source !is Callable<*>) {
                return false
            }
            var t: Any?
            try {
                // Calling the source directly gets its value without subscribing to it.
                t = source.call()
            } catch (throwable: Throwable) {
                // Utils.throwIfFatal sees the throwable first; if it returns, s receives the error
                // through EmptySubscription.error, and true is returned because s has been
                // signalled.
                Utils.throwIfFatal(throwable)
                EmptySubscription.error(throwable, s)
                return true
            }
            // A null value is treated as an empty source: s completes with no items, and the
            // mapper is never called.
            if (t == null) {
                EmptySubscription.complete(s)
                return true
            }
            var p: Publisher<R>
            try {
                // The cast to T is unchecked because of erasure, so a wrong type surfaces only
                // inside mapper, and the catch below routes that failure to s.
                val mapped = mapper.apply((t as T))
                // A null Publisher from the mapper is checked here with this message, so it
                // reaches s through the same catch as any other mapper failure.
                ObjectChecks.requireNonNull(mapped, "The mapper returned a null Publisher")
                p = mapped as Publisher<R>
            } catch (throwable: Throwable) {
                Utils.throwIfFatal(throwable)
                EmptySubscription.error(throwable, s)
                return true
            }
            // The mapped publisher gets the same fast path: a plain publisher is subscribed
            // normally, and a Callable one is called so that its value can be handed to s
            // directly.
            if (p !is Callable<*>) {
                p.subscribe(s)
            } else {
                val u: Any?
                try {
                    u = (p as Callable<R>).call()
                } catch (throwable: Throwable) {
                    Utils.throwIfFatal(throwable)
                    EmptySubscription.error(throwable, s)
                    return true
                }
                // Null from the inner call completes s with no items, e.g. a source value of 5
                // mapped to an empty Callable publisher gives completion only.
                if (u == null) {
                    EmptySubscription.complete(s)
                    return true
                }
                // s receives only onSubscribe here, with a ScalarSubscription that wraps the
                // single value u.
                s.onSubscribe(ScalarSubscription(u, s))
            }
            // Every path past the first check returns true, because s has been subscribed or
            // signalled.
            return true
        }

        /** Appends the string representation of the specified [value] to [builder].  */
        @JvmStatic
        @Throws(IOException::class)
        fun <T> appendTo(builder: StringBuilder, value: T?, transform: Function1<T?, CharSequence>?) {
            // A transform, when given, decides the text for every value, null included; without
            // one, null goes through the CharSequence overload and appends "null", CharSequence
            // and Char are appended directly, and anything else uses toString, e.g. 42 appends
            // "42".
            if (transform != null) builder.append(transform.invoke(value))
            else if (value == null) builder.append(null as CharSequence?)
            else if (value is CharSequence) builder.append(value)
            else if (value is Char) builder.append(value)
            else builder.append(value.toString())
        }

        /**
         * Throws before enqueueing when the new content-URI-triggered work plus what is stored
         * would exceed the configured limit.
         */
        @JvmStatic
        fun enforceContentUriTriggerLimit(
            workDatabase: WorkDatabase,
            configuration: WorkConfiguration,
            operations: WorkContinuation
        ) {
            // Walks the continuation graph depth-first with an explicit stack: each popped
            // continuation's own work items are counted, then its parents are pushed.
            val continuations = arrayListOf(operations)
            var newContentUriTriggersRequestedCount = 0
            while (continuations.isNotEmpty()) {
                val current = continuations.removeLast()
                // Only work specs whose constraints carry at least one content URI trigger count,
                // e.g. a continuation with three work items, two of them with triggers, adds 2.
                newContentUriTriggersRequestedCount += current.work.count {
                    it.workSpec.constraints.contentUriTriggers.isNotEmpty()
                }
                current.parents?.let { continuations.addAll(it) }
            }

            // Returning early here skips the database query when nothing new needs a slot.
            if (newContentUriTriggersRequestedCount == 0) {
                // we don't enqueue new workers with content uri triggers
                return
            }

            val workSpecDao = workDatabase.u()
            // Counts stored work specs that have a non-empty content_uri_triggers column and whose
            // state is not in the listed set.
            val query = RoomQuery.acquire(
                0,
                "Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)"
            )
            val database = workSpecDao.database
            database.b()
            val cursor = database.query(query, null)
            var contentUriTriggersAlreadyEnqueuedCount = 0
            try {
                // An empty cursor leaves the stored count at 0.
                if (cursor.moveToFirst()) {
                    contentUriTriggersAlreadyEnqueuedCount = cursor.getInt(0)
                }
            } finally {
                // The cursor and the query are released in finally, so they are returned even if
                // reading the count throws.
                cursor.close()
                query.release()
            }

            val limit = configuration.contentUriTriggerWorkersLimit
            // The comparison is strict, so reaching the limit exactly passes: with limit 8 and 6
            // stored, 2 new gives 8 and passes, while 3 new gives 9 and throws.
            if (contentUriTriggersAlreadyEnqueuedCount + newContentUriTriggersRequestedCount
                > limit
            ) {
                throw IllegalArgumentException(
                    "Too many workers with contentUriTriggers are enqueued:\n" +
                            "contentUriTrigger workers limit: $limit;\n" +
                            "already enqueued count: $contentUriTriggersAlreadyEnqueuedCount;\n" +
                            "current enqueue operation count: $newContentUriTriggersRequestedCount.\n" +
                            "To address this issue you can: \n" +
                            "1. enqueue less workers or batch some of workers with content uri triggers together;\n" +
                            "2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\n" +
                            "Please beware that workers with content uri triggers immediately occupy slots in " +
                            "JobScheduler so no updates to content uris are missed."
                )
            }
        }

        /** Decodes every name and value of [parameters] into new parameter values. */
        @JvmStatic
        fun toHeaders(parameters: ParameterSource): ParameterValues {
            // Values are decoded with plusIsSpace = true, so a value "a+b" becomes "a b"; names
            // are decoded with the function's default setting.
            val builder = Utils.parametersBuilder()
            for (name in parameters.names()) {
                // A null value list is treated as empty, so that name contributes no values.
                val values = parameters.getAll(name) ?: emptyList()
                val decodedName = UrlDecoding.decodeQueryComponent(name)
                builder.appendAll(decodedName, values.map {
                    UrlDecoding.decodeQueryComponent(it, plusIsSpace = true)
                })
            }
            return ParameterValuesImpl(builder.values)
        }

        /**
         * Folding a single element is one application of operation, with the accumulator first and
         * the element second.
         */
        @JvmStatic
        fun foldOperation(element: ContextElement, accumulator: Any?, operation: Function2<Any?, ContextElement, Any?>): Any? {
            return operation(accumulator, element)
        }

        /**
         * Calls action once per entry with its key and its whole value list, in the order
         * entries() yields them.
         */
        @JvmStatic
        fun forEachEntry(map: ValueMap, action: Function2<String, List<String>, Unit>) =
            map.entries().forEach { action(it.key, it.value) }

        @JvmStatic
        @Throws(IOException::class)
        fun handshake(sslSocketSession: SSLSession): SessionHandshake {
            // A missing cipher suite raises IllegalStateException, while the null-cipher cases
            // below raise the IOException this method declares.
            val cipherSuiteString =
                sslSocketSession.cipherSuite ?: throw IllegalStateException("cipherSuite == null")
            // Both the TLS_ and the SSL_ spelling of the null suite mean that no cipher was
            // negotiated, so the session is rejected.
            if ("TLS_NULL_WITH_NULL_NULL" == cipherSuiteString || "SSL_NULL_WITH_NULL_NULL" == cipherSuiteString
            ) {
                throw IOException("cipherSuite == $cipherSuiteString")
            }
            val cipherSuite = Cipher.fromName(cipherSuiteString)
            val tlsVersionString =
                sslSocketSession.protocol ?: throw IllegalStateException("tlsVersion == null")
            // A protocol of "NONE" likewise means no protocol was negotiated.
            if ("NONE" == tlsVersionString) throw IOException("tlsVersion == NONE")
            val tlsVersion = Utils.tlsProtocolOf(tlsVersionString)

            // peerCertificates throws SSLPeerUnverifiedException for an unverified peer; that case
            // and a null array both give an empty list instead of failing.
            val peerCertificates =
                try {
                    val certificates = sslSocketSession.peerCertificates
                    if (certificates != null) ImmutableLists.of(*certificates) else emptyList()
                } catch (e: SSLPeerUnverifiedException) {
                    emptyList()
                }

            val localCertificates = sslSocketSession.localCertificates

            // Local certificates are copied into an immutable list, or an empty one when null,
            // while peer certificates are passed inside a CertificateListSupplier.
            return SessionHandshake(
                tlsVersion,
                cipherSuite,
                if (localCertificates != null) ImmutableLists.of(*localCertificates) else emptyList(),
                CertificateListSupplier(peerCertificates, 0)
            )
        }

        /**
         * A single element acts as a one-entry context: it returns itself only for its own key,
         * otherwise null.
         */
        @JvmStatic
        fun getElementByKey(element: ContextElement, key: ContextKey): ContextElement? =
            if (element.key == key) {
                element
            } else {
                null
            }

        /**
         * Returns the distance currently pulled on [edgeEffect], or 0 below API 31.
         */
        @JvmStatic
        fun getDistanceCompat(edgeEffect: EdgeEffect): Float =
            if (Build.VERSION.SDK_INT >= 31) {
                // EdgeEffect.getDistance exists only from API 31, so older platforms report 0.
                EdgeEffectApi31.getDistance(edgeEffect)
            } else {
                0f
            }

        /**
         * Delegates to the shared DrawableManager instance and passes its nullable result through
         * unchanged.
         */
        @JvmStatic
        fun loadDrawable(context: Context, id: Int): Drawable? =
            DrawableManager.get().getDrawable(context, id)

        /**
         * Returns the Java [Class] behind [kClass].
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : Any> getJavaClass(kClass: TypeClass<T>): Class<T> =
            (kClass as ClassBasedDeclarationContainer).jClass as Class<T>

        /**
         * Returns a Java [Class] instance for this type if this type is not primitive,
         * otherwise returns a [Class] instance for the corresponding wrapper type.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        val <T : Any> TypeClass<T>.javaObjectType: Class<T>
            get() {
                // The cast assumes a ClassBasedDeclarationContainer and throws ClassCastException
                // for any other TypeClass; a non-primitive class is returned unchanged.
                val result: Class<*> = (this as ClassBasedDeclarationContainer).jClass
                if (!result.isPrimitive) {
                    return result as Class<T>
                }
                // A primitive's class name is its keyword, e.g. "int", which maps to
                // java.lang.Integer; the else branch returns result unchanged.
                return when (result.name) {
                    "boolean" -> Boolean::class.javaObjectType
                    "byte" -> Byte::class.javaObjectType
                    "char" -> Char::class.javaObjectType
                    "short" -> Short::class.javaObjectType
                    "int" -> Int::class.javaObjectType
                    "float" -> Float::class.javaObjectType
                    "long" -> Long::class.javaObjectType
                    "double" -> Double::class.javaObjectType
                    "void" -> Void::class.javaObjectType

                    else -> result
                } as Class<T>
            }

        /**
         * [TypeProjection] that is [INVARIANT][Variance.INVARIANT] for
         * `this` type.
         */
        @JvmStatic
        val TypeReference.invariant: TypeProjection
            get() = TypeProjection(Variance.INVARIANT, this)

        /**
         * Removing its own key from a single element leaves the empty context; any other key
         * leaves the element as it is, so a second removal changes nothing.
         */
        @JvmStatic
        fun ContextElement.removeKey(key: ContextKey): ExecutionContext =
            if (this.key == key) {
                EmptyExecutionContext.INSTANCE
            } else {
                this
            }

        /**
         * Writes body into output and returns what stands for the body afterwards: byte-array and
         * empty bodies come back as they are, channel bodies come back wrapped with a second
         * channel that receives the same bytes, and any other body type throws
         * UnexpectedContentException.
         */
        @JvmStatic
        suspend fun copyChannelTo(body: OutgoingBody, output: ByteChannel): Any = when (body) {
            is ByteArrayBody -> {
                // The whole array is written, from offset 0 to its size.
                val bytes = body.bytes()
                output.writeFully(bytes, 0, bytes.size)
                output.h()
                body
            }
            is ReadChannelBody -> {
                // The side channel is created with autoFlush = false, and copyToBoth is given the
                // body's channel as source, with output and this channel as targets.
                val channel = ByteChannel(autoFlush = false)
                ChannelCopy.copyToBoth(
                    body.readFrom(),
                    output,
                    channel
                )
                ChannelBody(body, channel)
            }
            is WriteChannelBody -> {
                val channel = ByteChannel(autoFlush = false)
                // A write-channel body has no channel to read from, so a writer coroutine in
                // GlobalScope on Dispatchers.Default runs its write block, and the writer's
                // channel becomes the source; that coroutine is not tied to the caller's scope.
                ChannelCopy.copyToBoth(
                    GlobalScope.writer(
                        Dispatchers.Default,
                        block = WriteBodyBlock(
                            body,
                            null
                        )
                    ).channel as ByteChannel,
                    output,
                    channel
                )
                ChannelBody(body, channel)
            }
            is EmptyBody -> {
                // An empty body writes no bytes to output.
                output.h()
                body
            }
            else -> throw UnexpectedContentException(3)
        }
    }
}
