package ru.privador.dpc.vpn

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import ru.privador.core.models.VpnConfig

/**
 * Applier for the VPN profile of a policy: persists the WireGuard/OpenVPN snapshot
 * (type/server/port/config_ref/rawConfig/perAppVpn) into SharedPreferences and starts
 * [PrivadorVpnService] only when neither a per-app allowlist nor lockdown is requested.
 */
class VpnProfileApplier(
    private val context: Context,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName
) {

    companion object {
        private const val TAG = "VpnProfileApplier"
        private const val PREFS = "privador_vpn_profile"

        private const val KEY_POLICY_ID = "policy_id"
        private const val KEY_TYPE = "type"
        private const val KEY_SERVER = "server"
        private const val KEY_PORT = "port"
        private const val KEY_CONFIG_REF = "config_ref"
        const val KEY_RAW_CONFIG = "raw_config"
        private const val KEY_ALLOWED = "allowed_apps"
        private const val KEY_LOCKDOWN = "lockdown"
        private const val KEY_ACTIVE = "active"
        private const val KEY_UPDATED_AT = "updated_at"

        internal fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    data class VpnStubStatus(
        val type: String,
        val server: String,
        val port: Int,
        val configRef: String,
        val allowedApps: List<String>,
        val lockdown: Boolean,
        val active: Boolean,
        val updatedAt: Long
    )

    /**
     * Apply a VPN profile payload: persist the snapshot and start the VPN service
     * if the payload has no per-app allowlist and no lockdown. A refused payload is
     * logged; the snapshot is always stored with `active=false`.
     */
    fun applyStub(policyId: String, vpn: VpnConfig) {
        val allowed = vpn.perAppVpn?.allowedApps ?: emptyList()
        val lockdown = vpn.perAppVpn?.lockdown ?: false
        prefs(context).edit()
            .putString(KEY_POLICY_ID, policyId)
            .putString(KEY_TYPE, vpn.type.orEmpty())
            .putString(KEY_SERVER, vpn.server.orEmpty())
            .putInt(KEY_PORT, vpn.port ?: 0)
            .putString(KEY_CONFIG_REF, vpn.configRef.orEmpty())
            .putString(KEY_RAW_CONFIG, vpn.rawConfig.orEmpty())
            .putStringSet(KEY_ALLOWED, allowed.toSet())
            .putBoolean(KEY_LOCKDOWN, lockdown)
            .putBoolean(KEY_ACTIVE, false)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()

        Log.i(TAG, "VPN apply: policy=$policyId type=${vpn.type} server=${vpn.server}:${vpn.port} " +
            "config_ref=${vpn.configRef} allowed=${allowed.size} lockdown=$lockdown")

        // Never start the service with a per-app allowlist or lockdown.
        val refused = allowed.isNotEmpty() || lockdown
        if (!refused) {
            val started = PrivadorVpnService.startIfPermitted(context, dpm, admin)
            if (!started) {
                Log.w(TAG, "VpnService not started: non-DO device, user-consent " +
                    "flow pending")
            }
        } else {
            Log.w(TAG, "VpnService start blocked: per-app allowlist/lockdown requires " +
                "real WG tunnel. Snapshot saved, tunnel inactive.")
        }
    }

    /** Status of the persisted VPN profile snapshot. */
    fun currentStatus(): VpnStubStatus {
        val p = prefs(context)
        return VpnStubStatus(
            type = p.getString(KEY_TYPE, "") ?: "",
            server = p.getString(KEY_SERVER, "") ?: "",
            port = p.getInt(KEY_PORT, 0),
            configRef = p.getString(KEY_CONFIG_REF, "") ?: "",
            allowedApps = p.getStringSet(KEY_ALLOWED, emptySet())?.toList() ?: emptyList(),
            lockdown = p.getBoolean(KEY_LOCKDOWN, false),
            active = p.getBoolean(KEY_ACTIVE, false),
            updatedAt = p.getLong(KEY_UPDATED_AT, 0L)
        )
    }

}
