/*
 * Holds a session's id, expiry time in epoch milliseconds and permitted action names.
 */
package ru.privador.dpc.jit

data class JitSession(
  val sessionId: String,
  val expiresAtMs: Long,
  val allowedActions: Set<String>,
) {
  /**
   * The session counts as expired from the exact millisecond `expiresAtMs` onward, not only after
   * it.
   */
  fun isExpired(): Boolean = System.currentTimeMillis() >= expiresAtMs
}
