/*
 * Keeps one JIT session (id, expiry, allowed actions) both in a private SharedPreferences file and
 * in a StateFlow that observers read. The constructor loads the stored session and drops it if it
 * has already expired. grant replaces the session, clear wipes it, and isActionAllowed checks an
 * action against it. Those three methods are synchronized, so concurrent calls to them do not
 * interleave.
 */
package ru.privador.dpc.jit

import android.content.Context
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Минимальный store JIT-сессии в SharedPreferences.
 */
class JitSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * This is declared after prefs because loadLocked reads prefs during construction.
     */
    private val _current = MutableStateFlow(loadLocked())
    val current: StateFlow<JitSession?> = _current.asStateFlow()

    // Просроченная сессия при загрузке сразу стирается из prefs.
    private fun loadLocked(): JitSession? {
        val sid = prefs.getString(KEY_SESSION_ID, null) ?: return null
        val expires = prefs.getLong(KEY_EXPIRES_AT, 0L)
        val allowed = prefs.getStringSet(KEY_ALLOWED, emptySet<String>()) ?: emptySet()
        val s = JitSession(sid, expires, allowed)
        if (s.isExpired()) {
            // clear() drops every key in this prefs file, not only the three session keys.
            prefs.edit().clear().apply()
            return null
        }
        return s
    }

    /**
     * Reads the flow without the lock and does not clear an expired session; it just returns null.
     */
    fun activeSessionId(): String? =
        _current.value?.takeIf { !it.isExpired() }?.sessionId

    @Synchronized
    fun grant(sessionId: String, validUntilEpochMs: Long, allowedActions: Collection<String>) {
        val s = JitSession(sessionId, validUntilEpochMs, allowedActions.toSet())
        prefs.edit()
            .putString(KEY_SESSION_ID, s.sessionId)
            .putLong(KEY_EXPIRES_AT, s.expiresAtMs)
            .putStringSet(KEY_ALLOWED, s.allowedActions)
            .apply()
        _current.value = s
        // TTL is logged in whole seconds by integer division, e.g. 90500 ms left logs ttl=90s.
        Log.i(TAG, "JIT granted sid=$sessionId ttl=${(validUntilEpochMs - System.currentTimeMillis()) / 1000}s actions=${s.allowedActions}")
    }

    @Synchronized
    fun clear(reason: String) {
        val prev = _current.value
        prefs.edit().clear().apply()
        _current.value = null
        if (prev != null) Log.i(TAG, "JIT cleared sid=${prev.sessionId} reason=$reason")
    }

    // При обнаружении истёкшей сессии она лениво очищается.
    @Synchronized
    fun isActionAllowed(action: String): Boolean {
        val s = _current.value ?: return false
        if (s.isExpired()) {
            // clear is called while the lock is already held; JVM monitors are reentrant, so this
            // does not deadlock.
            clear("ttl_expired_lazy_check")
            return false
        }
        return s.allowedActions.contains(action)
    }

    private companion object {
        const val PREFS = "privador_jit"
        const val KEY_SESSION_ID = "session_id"
        const val KEY_EXPIRES_AT = "expires_at"
        const val KEY_ALLOWED = "allowed_actions"
        const val TAG = "JitSessionStore"
    }
}
