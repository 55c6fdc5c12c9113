package ru.privador.dpc.admin

import android.app.admin.ConnectEvent
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DnsEvent
import android.app.admin.NetworkEvent
import android.app.admin.SecurityLog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.command.CommandHandler

/**
 * The app's device-admin component (device owner). When the platform says that a batch of
 * security or network logs is ready, the batch is retrieved from DevicePolicyManager and posted
 * to the backend (`security-log` / `network-log`).
 */
class DeviceOwnerReceiver : DeviceAdminReceiver() {

    // The reset-password token is set while the device has no screen lock yet, so it is active
    // for clear_passcode later.
    override fun onEnabled(context: Context, intent: Intent) {
        runCatching { CommandHandler.resetPasswordToken(context, getManager(context), componentName(context)) }
            .onFailure { Log.w(TAG, "reset password token: ${it.message}") }
    }

    override fun onSecurityLogsAvailable(context: Context, intent: Intent) {
        val events = getManager(context).retrieveSecurityLogs(componentName(context)) ?: return
        post(context) { api -> api.postSecurityLogs(events.map(::securityEvent)) }
    }

    override fun onNetworkLogsAvailable(
        context: Context, intent: Intent, batchToken: Long, networkLogsCount: Int,
    ) {
        val events = getManager(context).retrieveNetworkLogs(componentName(context), batchToken) ?: return
        post(context) { api -> api.postNetworkLogs(events.map(::networkEvent)) }
    }

    private fun post(context: Context, send: suspend (ru.privador.core.api.PrivadorApi) -> Any) {
        val app = context.applicationContext as PrivadorDpcApp
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                send(app.api)
            } catch (t: Throwable) {
                Log.w(TAG, "log upload failed: ${t.message}")
            } finally {
                pending.finish()
            }
        }
    }

    private fun securityEvent(e: SecurityLog.SecurityEvent): Map<String, Any> {
        val data = e.data
        val m = mutableMapOf<String, Any>(
            "tag" to e.tag,
            "time_nanos" to e.timeNanos,
            "data" to ((data as? Array<*>)?.map { it ?: "" } ?: data ?: ""),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            m["id"] = e.id
            m["level"] = e.logLevel
        }
        return m
    }

    private fun networkEvent(e: NetworkEvent): Map<String, Any> {
        val m = mutableMapOf<String, Any>(
            "id" to e.id,
            "package" to e.packageName,
            "timestamp" to e.timestamp,
        )
        when (e) {
            is DnsEvent -> {
                m["type"] = "dns"
                m["hostname"] = e.hostname
                m["addresses"] = e.inetAddresses.map { it.hostAddress ?: "" }
            }
            is ConnectEvent -> {
                m["type"] = "connect"
                m["address"] = e.inetAddress.hostAddress ?: ""
                m["port"] = e.port
            }
        }
        return m
    }

    companion object {
        private const val TAG = "DeviceOwnerReceiver"

        fun componentName(ctx: Context): ComponentName =
            ComponentName(ctx.applicationContext, DeviceOwnerReceiver::class.java)
    }
}
