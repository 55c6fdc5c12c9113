/*
 * Turns a PackageInstaller status broadcast into a coroutine result by completing the given
 * deferred with the status code and message.
 */
package ru.privador.dpc.installer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import kotlinx.coroutines.CompletableDeferred

class InstallResultReceiver(
    private val deferred: CompletableDeferred<Pair<Int, String?>>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or an absent extra gives -1.
        val status = intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
            ?: -1
        val message = intent?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        deferred.complete(Pair(status, message))
    }
}
