/*
 * Completes the given deferred with just the PackageInstaller status code from a result broadcast,
 * so a coroutine can await it.
 */
package ru.privador.dpc.installer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import kotlinx.coroutines.CompletableDeferred

class UninstallResultReceiver(
    private val deferred: CompletableDeferred<Int?>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val status = intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        // Only the first broadcast counts, since later complete calls are ignored.
        deferred.complete(status ?: -1)
    }
}
