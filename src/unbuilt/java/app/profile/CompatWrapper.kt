/*
 * Wraps one untyped delegate and a numeric kind so that a single class can serve many roles. Each
 * constructor picks the delegate, either as given or derived from its argument, and records a
 * kind. Each method then casts the delegate to the type it needs. Calling a method whose cast does
 * not match the current delegate throws ClassCastException, so callers must pair constructor and
 * method.
 */
package app.profile

import H2.H_2

import app.core.b_2

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.SparseIntArray
import android.view.ContentInfo
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.compose.ui.platform.h_2
import androidx.core.view.v_2
import androidx.lifecycle.Y_2
import androidx.profileinstaller.ProfileInstallReceiver

import j2.A_2
import j2.p_2

import java.io.Serializable
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import k.o_2

import l.f0_2

open class CompatWrapper : j2.g_2, androidx.core.view.c_2, androidx.core.view.e_2, b2.g_2, d0.g_2, A_2, f0_2, o_2,
    o0.c_2 {

    /**
     * Cast anew by every method. It is null only for kind 18 or when null is passed explicitly,
     * and only hideKeyboard and focusInput tolerate null.
     */
    var delegate: Any?
    val kind: Int

    /**
     * Used by b, h, names and entries, which all cast the delegate back to p_2.
     */
    constructor(encodedParametersBuilder: p_2) {
        delegate = encodedParametersBuilder
        kind = 12
    }

    constructor(kind: Int) {

        this.kind = kind
        delegate = initialDelegate(kind)
    }

    constructor(delegate: Any?, kind: Int) {
        this.delegate = delegate
        this.kind = kind
    }

    constructor(view: TextView) {
        delegate = f0.g_2(view)
        kind = 9
    }

    constructor(text: EditText) {
        delegate = N0.l_2(text)
        kind = 8
    }

    /**
     * Stores the application context rather than the context passed in.
     */
    constructor(context: Context) {
        delegate = context.applicationContext
        kind = 5
    }

    constructor(info: ContentInfo) {
        delegate = info
        kind = 2
    }

    constructor(data: ClipData, source: Int) {
        delegate = h_2.c(
            data, source
        )
        kind = 1
    }

    /**
     * Only kind 2 prints the ContentInfoCompat form. Every other kind uses the default Object
     * text.
     */
    override fun toString(): String {
        return when (kind) {
            2 -> "ContentInfoCompat{" + delegate + "}"
            else -> super.toString()
        }
    }

    /**
     * A k.t_2 target first gets v.j().c(false). The call is then forwarded to the delegate's e,
     * and skipped when e is null.
     */
    override fun a(target: k.i, flag: Boolean) {
        if (target is k.t_2) {
            target.v.j().c(false)
        }

        (delegate as l.h_2).let {
            it.e?.a(target, flag)
        }
    }

    /**
     * The name is encoded with flag false before the lookup, and each stored value is decoded on
     * the way out. The result is null when the builder has no entry.
     */
    override fun b(name: String): List<String>? {
        val encodedName = j2.c_2.e(name, false)

        return (delegate as p_2).b(encodedName)?.map { j2.c_2.d(it, 0, 0, true, 11) }
    }

    /**
     * The built ContentInfo is wrapped through the ContentInfo constructor, giving kind 2.
     */
    override fun build(): androidx.core.view.f_2 = androidx.core.view.f_2(
        CompatWrapper((delegate as ContentInfo.Builder).build())
    )

    /**
     * Codes 9, 12 and any other unlisted code map to an empty message.
     */
    override fun c(code: Int, serializable: Serializable?) {
        val stringResult = when (code) {

            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        when (code) {

            // For these codes the serializable must be a Throwable or null, or the cast throws
            // before resultCode is set.
            7,
            8,
            6,
            -> Log.e("ProfileInstaller", stringResult, serializable as Throwable?)

            else -> Log.d("ProfileInstaller", stringResult)
        }

        (delegate as ProfileInstallReceiver).resultCode = code

    }

    override fun d(bundle: Bundle?) {
        h_2.q(
            delegate as ContentInfo.Builder, bundle
        )
    }

    override fun e(target: k.i, item: k.j_2) {
        (delegate as k.f_2).f.removeCallbacksAndMessages(target)
    }

    override fun entries() = (b_2.e(delegate as p_2) as q2.u_2).entries()

    /**
     * The delegate's c always yields false. Any other target must be a k.t_2 with non-null w, or
     * this throws. The result comes from e, or false when e is null.
     */
    override fun f(target: k.i): Boolean {

        (delegate as l.h_2).let {

            if (target === it.c) return false

            (target as k.t_2).w!!

            return it.e?.f(target) ?: false
        }
    }

    override fun g() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun getClip() = (delegate as ContentInfo).clip

    override fun getSource() = (delegate as ContentInfo).source

    /**
     * Names are encoded with flag false and values with flag true, matching how b looks the name
     * up.
     */
    override fun h(name: String, values: List<String>) {

        val encodedName = j2.c_2.e(name, false)
        val encodedValues = values.map { j2.c_2.e(it, true) }

        (delegate as p_2).h(encodedName, encodedValues)
    }

    override fun i(uri: Uri?) {
        h_2.p(
            delegate as ContentInfo.Builder, uri
        )
    }

    override fun j(contentType: j2.f_2) = contentType.f(delegate as j2.f_2)

    override fun k(flags: Int) {
        h_2.o(
            delegate as ContentInfo.Builder, flags
        )
    }

    /**
     * Clears every pending message on the handler, then finds the entry whose b is the target. If
     * none matches, nothing is scheduled.
     */
    override fun l(target: k.i, item: k.j_2) {

        (delegate as k.f_2).let {

            it.f.removeCallbacksAndMessages(null)
            val list = it.h

            val indexOf = list.indexOfFirst { (it as k.e_2).b === target }

            if (indexOf == -1) return

            // The last entry has no successor. For example, with three entries and the target at
            // index 2, 3 < 3 fails and null is passed.
            val nextDropContent = if (indexOf + 1 < list.size) list[indexOf + 1] as k.e_2 else null

            val runnable = H_2(this, nextDropContent, item, target, 2)

            // The target is the token, so e can cancel this runnable with
            // removeCallbacksAndMessages(target). The runnable fires 200 ms after the current
            // uptime.
            it.f.postAtTime(runnable, target, SystemClock.uptimeMillis() + 200)
        }
    }

    override fun m() = (delegate as ContentInfo).flags

    override fun n() = delegate as ContentInfo

    /**
     * Returns the decoded keys of the builder's map. Decoding with flag false mirrors the encoding
     * used in b and h.
     */
    override fun names() = (delegate as p_2).let {

        (it.a as Map<String, *>).keys.map { j2.c_2.d(it, 0, 0, false, 15) }.toSet()
    }

    override fun o(callback: K3.l_2) {
        val defaultThreadFactory = d0.a_2("EmojiCompatInitializer")
        // Zero core threads, at most one worker, and a 15 s idle timeout, so tasks run one at a
        // time. The unbounded deque queues tasks instead of rejecting them.
        val threadPoolExecutor = ThreadPoolExecutor(
            0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque(), defaultThreadFactory
        ).apply {
            allowCoreThreadTimeOut(true)
        }

        val backgroundInit = E0.s_2(
            this, callback, threadPoolExecutor, 12
        )

        threadPoolExecutor.execute(backgroundInit)
    }

    companion object {

        /**
         * Used only by the kind-only constructor. Kind 11 gets an r2.b_2, kind 17 the last
         * SparseIntArray created, kind 18 null, and every other kind T3.d_2.b(Q1.e_2).
         */
        private fun initialDelegate(kind: Int) = when (kind) {

            11 -> r2.b_2()
            17 -> {
                SparseIntArray()
                SparseIntArray()
            }

            18 -> null
            else -> T3.d_2.b(Q1.e_2::class.java)
        }

        /**
         * Counts groups of at most size among count items, with a partial final group counting as
         * one. For example, count 5 and size 2 reach 2 twice, then end with 1 pending, giving 3.
         * Count 0 gives 0. A size of 0 or less makes every item take the else branch, so count 3
         * gives 4.
         */
        @JvmStatic
        fun countGroups(count: Int, size: Int): Int {

            var groups = 0
            var inGroup = 0
            for (i in 0 until count) {
                if (++inGroup == size) {

                    ++groups
                    inGroup = 0

                } else if (inGroup > size) {

                    ++groups
                    inGroup = 1
                }
            }
            if (inGroup > 0) ++groups
            return groups
        }
    }

    /**
     * Does nothing when the delegate is null. Otherwise it hides the soft keyboard for the view's
     * window.
     */
    fun hideKeyboard() {
        val v = delegate as View?
        if (v != null) {
            val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    fun logInfo(message: String) = (delegate as T3.b_2).info(message)

    fun applyDefinition(definition: Y_2) {
        (delegate as r2.b_2).let {
            androidx.compose.runtime.snapshots.b_2.A(it.a(definition))
        }
    }

    /**
     * Focuses the wrapped view (or the view focused in its window, falling back to the
     * content view) and posts a follow-up runnable once that view has window focus.
     */
    fun focusInput() {

        // Returns quietly when there is no wrapped view.
        val wrappedView = delegate as View? ?: return

        // Only a text editor, or a view in edit mode, requests focus itself. Otherwise the view
        // already focused anywhere under the root is used.
        var focus: View? = if (wrappedView.isInEditMode || wrappedView.onCheckIsTextEditor()) {
            wrappedView.requestFocus()
            wrappedView
        } else {
            wrappedView.rootView.findFocus()
        }
        if (focus == null) {
            focus = wrappedView.rootView.findViewById(android.R.id.content)
        }

        // The runnable is posted only when the chosen view currently has window focus.
        if (focus == null || !focus.hasWindowFocus()) {
            return
        }

        focus.post(v_2(0, focus))

    }


}
