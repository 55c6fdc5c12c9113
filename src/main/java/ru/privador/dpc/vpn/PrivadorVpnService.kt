package ru.privador.dpc.vpn

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.InetAddress
import ru.privador.core.vpn.WgConfigParser
import ru.privador.core.vpn.parseCidr

/**
 * VPN interface from the stored WireGuard profile ([VpnProfileApplier.KEY_RAW_CONFIG]):
 * addresses, DNS, MTU and the peers' allowed IPs as routes. No tunnel encryption (stub profile).
 */
class PrivadorVpnService : VpnService() {

    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val raw = VpnProfileApplier.prefs(this).getString(VpnProfileApplier.KEY_RAW_CONFIG, null)
        if (raw.isNullOrBlank()) {
            Log.w(TAG, "no WireGuard config stored")
            stopSelf()
            return START_NOT_STICKY
        }
        runCatching {
            tun?.close()
            tun = buildInterface(Builder(), raw).establish()
        }.onFailure { Log.w(TAG, "establish failed: ${it.message}") }
        return START_STICKY
    }

    internal fun buildInterface(builder: Builder, raw: String): Builder {
        val cfg = WgConfigParser.parse(raw)
        builder.setSession("Privador VPN")
        cfg.iface.addresses.mapNotNull { parseCidr(it) }
            .forEach { builder.addAddress(InetAddress.getByName(it.first), it.second) }
        cfg.iface.dns.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        cfg.iface.mtu?.let { builder.setMtu(it) }
        cfg.peers.flatMap { it.allowedIps }.mapNotNull { parseCidr(it) }
            .forEach { builder.addRoute(InetAddress.getByName(it.first), it.second) }
        return builder
    }

    override fun onDestroy() {
        runCatching { tun?.close() }
        tun = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "PrivadorVpnService"

        /** Starts the service where the app is device owner; false otherwise. */
        fun startIfPermitted(ctx: Context, dpm: DevicePolicyManager, admin: ComponentName): Boolean {
            if (!dpm.isDeviceOwnerApp(ctx.packageName)) return false
            ctx.startService(Intent(ctx, PrivadorVpnService::class.java))
            return true
        }
    }
}
