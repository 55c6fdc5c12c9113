package ru.privador.dpc.policy

import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import android.util.Log
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.privador.core.models.LocationPolicy
import ru.privador.core.models.PasswordPolicy
import ru.privador.core.models.Policy
import ru.privador.core.models.ScreenLock
import ru.privador.core.models.VpnLockdownPolicy
import ru.privador.dpc.installer.ApkInstaller
import ru.privador.dpc.kiosk.KioskManager

/**
 * Maps a [Policy] onto the running Device-Owner. Each section is
 * applied independently — one failing knob doesn't abort the rest
 * of the policy. Failures are returned in [Result.failed].
 */
class PolicyApplier(
    private val context: Context,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName,
    private val kiosk: KioskManager,
    // Nullable: when null, the install_apks branch logs a warning
    // instead of installing anything.
    private val apkOrchestrator: ApkInstallOrchestrator? =
        ApkInstallOrchestrator(context, ApkInstaller(context)),
) {

    /**
     * Outcome of one apply() pass.
     *
     * `applied` is the list of policy keys that landed cleanly,
     * `skipped` is what was absent or not applicable, `failed` is the
     * list of `key: error-message` strings.
     */
    data class Result(
        val applied: List<String>,
        val skipped: List<String>,
        val failed: List<String>,
    )

    fun apply(policy: Policy): Result {
        val applied = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val failed = mutableListOf<String>()

        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            return Result(emptyList(), emptyList(),
                failed = listOf("not device owner"))
        }

        // Each section is wrapped via [runOp] — a single misbehaving
        // knob can't abort the rest. Catch Throwable so
        // SecurityException / IllegalArgumentException /
        // NullPointerException are all uniformly reported.
        runOp("kiosk_apps", failed, applied) { kiosk.applyKioskApps(policy.kioskApps) }
        // Restrictions the policy turns on: the location and install-mode steps clear none of them.
        val asked = policy.restrictions.filterValues { (it as? JsonPrimitive)?.booleanOrNull == true }
            .keys.mapNotNull(::mapRestrictionKey).toSet()
        runOp("restrictions", failed, applied) {
            applyRestrictions(policy.restrictions.mapValues { it.value as? JsonPrimitive })
        }
        policy.password?.let { runOp("password", failed, applied) { applyPassword(it) } }
            ?: skipped.add("password")
        policy.screenLock?.let { runOp("screen_lock", failed, applied) { applyScreenLock(it) } }
            ?: skipped.add("screen_lock")
        policy.locationPolicy?.let { runOp("location_policy", failed, applied) { applyLocation(it, asked) } }
            ?: skipped.add("location_policy")
        policy.frpAccounts?.let { runOp("frp_accounts", failed, applied) { applyFrp(it) } }
            ?: skipped.add("frp_accounts")
        policy.vpnPolicy?.let { runOp("vpn_policy", failed, applied) { applyVpnLockdown(it) } }
            ?: skipped.add("vpn_policy")

        if (!policy.schedule.isNullOrEmpty()) {
            runOp("schedule", failed, applied) {
                ru.privador.dpc.schedule.ScheduleEnforcer(kiosk).apply(policy)
            }
        } else {
            skipped.add("schedule")
        }

        // Network/security logging need Device Owner; enabling them
        // without it is reported as skipped.
        val isDO = dpm.isDeviceOwnerApp(context.packageName)
        if (policy.networkLoggingEnabled && !isDO) {
            skipped.add("network_logging: requires Device Owner")
        } else {
            runOp("network_logging", failed, applied) {
                runCatching { dpm.setNetworkLoggingEnabled(admin, policy.networkLoggingEnabled) }
                    .onFailure { android.util.Log.w(TAG, "setNetworkLoggingEnabled: ${it.message}") }.getOrThrow()
            }
        }
        if (policy.securityLoggingEnabled && !isDO) {
            skipped.add("security_logging: requires Device Owner")
        } else {
            runOp("security_logging", failed, applied) {
                runCatching { dpm.setSecurityLoggingEnabled(admin, policy.securityLoggingEnabled) }
                    .onFailure { android.util.Log.w(TAG, "setSecurityLoggingEnabled: ${it.message}") }.getOrThrow()
            }
        }

        // Cache the browser policy for [ManagedBrowserActivity] to read.
        policy.browserPolicy?.let { bp ->
            runOp("browser_policy", failed, applied) {
                ru.privador.dpc.browser.ManagedBrowserActivity.cachePolicy(context, bp)
            }
        } ?: skipped.add("browser_policy")

        // Cache the whole Policy as a snapshot.
        runOp("policy_snapshot", failed, applied) {
            ru.privador.dpc.policy.PolicySnapshot.cache(context, policy)
        }

        // Enforcement of `blocked_packages`: hide each listed package.
        if (policy.blockedPackages.isNotEmpty()) {
            runOp("blocked_packages", failed, applied) {
                var hideFailure: Throwable? = null
                for (pkg in policy.blockedPackages) {
                    runCatching { dpm.setApplicationHidden(admin, pkg, true) }
                        .onFailure { android.util.Log.w(TAG, "hide $pkg failed: ${it.message}"); hideFailure = it }
                }
                hideFailure?.let { throw it }
            }
        } else skipped.add("blocked_packages")

        // Enforcement of `required_apps`: unhide them and block
        // their uninstall.
        if (policy.requiredApps.isNotEmpty()) {
            runOp("required_apps", failed, applied) {
                for (pkg in policy.requiredApps) {
                    runCatching { dpm.setApplicationHidden(admin, pkg, false) }
                        .onFailure { android.util.Log.w(TAG, "unhide $pkg failed: ${it.message}") }
                    runCatching { dpm.setUninstallBlocked(admin, pkg, true) }
                        .onFailure { android.util.Log.w(TAG, "block uninstall $pkg failed: ${it.message}") }
                }
            }
        } else skipped.add("required_apps")

        // Enforcement of `install_mode`:
        //   • allowlist — hide every non-allowed package + set
        //     DISALLOW_INSTALL_APPS + DISALLOW_INSTALL_UNKNOWN_SOURCES
        //   • blocklist — unhide what an allowlist hid, clear both install
        //     restrictions (those `restrictions` turn on stay)
        //   • none      — the same
        runOp("install_mode", failed, applied) {
            applyInstallMode(policy, asked)
        }

        // OS / firmware update policy.
        runOp("os_update_policy", failed, applied) {
            ru.privador.dpc.patch.SystemUpdatePolicyApplier(
                context = context,
                dpm = dpm,
                admin = admin,
            ).apply(policy.osUpdatePolicy)
        }

        // Stubs — log in skipped and continue.
        if (policy.wifi != null) skipped.add("wifi")
        // Per-app VPN: hand the `vpn` block to the stub applier.
        val vpn = policy.vpn
        if (vpn != null) {
            runOp("per_app_vpn_stub", failed, applied) {
                ru.privador.dpc.vpn.VpnProfileApplier(
                    context = context,
                    dpm = dpm,
                    admin = admin,
                ).applyStub(policy.id, vpn)
            }
        } else skipped.add("vpn")
        // install_apks — enqueue the packages on the orchestrator, if
        // one is wired.
        if (policy.installApks.isNotEmpty()) {
            runOp("install_apks", failed, applied) {
                val orch = apkOrchestrator
                if (orch != null) orch.enqueue(policy.installApks)
                else android.util.Log.w(TAG, "install_apks: orchestrator not wired, skipping")
            }
        } else skipped.add("install_apks")

        // Bookkeeping — log the apply pass for auditing.
        android.util.Log.i(
            TAG,
            "policy ${policy.id} v${policy.version}: applied=$applied skipped=$skipped failed=$failed",
        )
        return Result(applied, skipped, failed)
    }

    // ---- internals ----

    private inline fun runOp(
        key: String,
        failed: MutableList<String>,
        applied: MutableList<String>,
        block: () -> Unit,
    ) {
        try {
            block()
            applied.add(key)
        } catch (t: Throwable) {
            Log.e(TAG, "policy.$key failed", t)
            failed.add("$key: ${t.message}")
        }
    }

    private fun applyRestrictions(map: Map<String, JsonPrimitive?>) {
        for ((key, value) in map) {
            val enable = value?.booleanOrNull ?: false
            when (key) {
                "disable_camera" -> {
                    runCatching { dpm.setCameraDisabled(admin, enable) }
                        .onFailure { Log.w(TAG, "setCameraDisabled: ${it.message}") }
                }
                "disable_screen_capture" -> {
                    runCatching { dpm.setScreenCaptureDisabled(admin, enable) }
                        .onFailure { Log.w(TAG, "setScreenCaptureDisabled: ${it.message}") }
                }
                else -> {
                    val restr = mapRestrictionKey(key) ?: continue
                    runCatching {
                        if (enable) dpm.addUserRestriction(admin, restr)
                        else dpm.clearUserRestriction(admin, restr)
                    }.onFailure {
                        Log.w(TAG, "restriction $key -> $restr (enable=$enable): ${it.message}")
                    }
                }
            }
        }
    }

    /**
     * Map the keys the server/UI uses to AOSP's
     * `UserManager.DISALLOW_*` constants. Keys already in the
     * `no_*` form are passed through as-is; anything else is
     * ignored.
     */
    private fun mapRestrictionKey(key: String): String? = when (key) {
        "disable_install_apps" -> UserManager.DISALLOW_INSTALL_APPS
        "disable_uninstall_apps" -> UserManager.DISALLOW_UNINSTALL_APPS
        "disable_factory_reset" -> UserManager.DISALLOW_FACTORY_RESET
        "disable_user_add" -> UserManager.DISALLOW_ADD_USER
        "disable_credentials_change" -> UserManager.DISALLOW_MODIFY_ACCOUNTS
        "disable_unknown_sources" -> UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES
        "disable_safe_boot" -> UserManager.DISALLOW_SAFE_BOOT
        "disable_airplane_mode" -> UserManager.DISALLOW_AIRPLANE_MODE
        "disable_data_roaming" -> UserManager.DISALLOW_DATA_ROAMING
        "disable_bluetooth" -> UserManager.DISALLOW_BLUETOOTH
        "disable_wifi_hotspot" -> UserManager.DISALLOW_CONFIG_TETHERING
        "disable_mtp" -> UserManager.DISALLOW_USB_FILE_TRANSFER
        "disable_usb_debug" -> UserManager.DISALLOW_DEBUGGING_FEATURES
        "disable_app_store" -> UserManager.DISALLOW_APPS_CONTROL
        else -> if (key.startsWith("no_")) key else null
    }

    private fun applyPassword(p: PasswordPolicy) {
        // DPM expects a PASSWORD_QUALITY_* constant, not the JSON
        // string. Keys from the wire are snake_case strings; the
        // ints come from DevicePolicyManager docs.
        val quality = when (p.quality.lowercase()) {
            "something" -> DevicePolicyManager.PASSWORD_QUALITY_SOMETHING
            "numeric" -> DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
            "numeric_complex" -> DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX
            "alphabetic" -> DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC
            "alphanumeric" -> DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
            "complex" -> DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
            else -> DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED
        }
        dpm.setPasswordQuality(admin, quality)
        if (p.minLength > 0) dpm.setPasswordMinimumLength(admin, p.minLength)
        if (p.requireDigit) dpm.setPasswordMinimumNumeric(admin, 1)
        if (p.requireUppercase) dpm.setPasswordMinimumUpperCase(admin, 1)
        if (p.requireSpecial) dpm.setPasswordMinimumSymbols(admin, 1)
        p.maxFailedAttempts?.toInt()?.takeIf { it > 0 }?.let { dpm.setMaximumFailedPasswordsForWipe(admin, it) }
        p.expiryDays?.toInt()?.takeIf { it > 0 }?.let { days ->
            val expiryMs = days * 24L * 60L * 60L * 1000L
            runCatching { dpm.setPasswordExpirationTimeout(admin, expiryMs) }
                .onFailure { android.util.Log.w(TAG, "setPasswordExpirationTimeout: ${it.message}") }
        }
    }

    private fun applyScreenLock(s: ScreenLock) {
        // setMaximumTimeToLock takes milliseconds.
        if (s.timeoutSeconds > 0) {
            val ms = s.timeoutSeconds * 1000L
            dpm.setMaximumTimeToLock(admin, ms)
        }
        // Require unlock credentials → the shortest strong-auth timeout
        // (0 would mean "not controlling"; the platform raises 1 ms to its minimum).
        if (s.requireUnlockCredentials) {
            runCatching { dpm.setRequiredStrongAuthTimeout(admin, 1L) }
                .onFailure { Log.w(TAG, "setRequiredStrongAuthTimeout: ${it.message}") }.getOrThrow()
        }
    }

    /** Clears [restriction] unless the policy's own restrictions turn it on. */
    private fun clearUnlessAsked(restriction: String, asked: Set<String>) {
        if (restriction !in asked) runCatching { dpm.clearUserRestriction(admin, restriction) }
    }

    private fun applyLocation(l: LocationPolicy, asked: Set<String>) {
        // Android 11+ has the explicit `setLocationEnabled` toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val enabled = l.mode.lowercase() != "off"
            runCatching { dpm.setLocationEnabled(admin, enabled) }
                .onFailure { Log.w(TAG, "setLocationEnabled failed: ${it.message}") }
        }
        if (l.disallowDisable) {
            runCatching {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_LOCATION)
            }.onFailure { Log.w(TAG, "DISALLOW_CONFIG_LOCATION failed: ${it.message}") }
            runCatching {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_AIRPLANE_MODE)
            }
        } else {
            clearUnlessAsked(UserManager.DISALLOW_CONFIG_LOCATION, asked)
            clearUnlessAsked(UserManager.DISALLOW_AIRPLANE_MODE, asked)
        }
        if (l.disallowShare) {
            runCatching {
                dpm.addUserRestriction(admin, "no_share_location")
            }
        } else {
            clearUnlessAsked("no_share_location", asked)
        }
    }

    private fun applyFrp(accounts: List<String>) {
        // The Factory Reset Protection policy API landed in
        // Android 11 (API 30); below that this is a no-op.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val builder = FactoryResetProtectionPolicy.Builder()
            .setFactoryResetProtectionAccounts(accounts)
            .setFactoryResetProtectionEnabled(accounts.isNotEmpty())
        runCatching {
            dpm.setFactoryResetProtectionPolicy(admin, builder.build())
        }.onFailure { Log.w(TAG, "setFactoryResetProtectionPolicy: ${it.message}") }.getOrThrow()
    }

    /**
     * VPN lockdown — forces all traffic through [VpnLockdownPolicy.package]
     * when [VpnLockdownPolicy.lockdown] is true. Requires API 29+
     * (Android 10); below that the call is a no-op.
     *
     * The allowed packages are the ones that may bypass the VPN
     * while lockdown is on.
     */
    private fun applyVpnLockdown(v: VpnLockdownPolicy) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        runCatching {
            dpm.setAlwaysOnVpnPackage(
                admin,
                v.`package`,
                v.lockdown,
                v.allowedPackages.toSet(),
            )
        }.onFailure { Log.w(TAG, "setAlwaysOnVpnPackage(${v.`package`}): ${it.message}") }.getOrThrow()
    }

    // ----------------------------------------------------------------------
    // Install-mode enforcement (allowlist / blocklist / none).
    // ----------------------------------------------------------------------
    private fun applyInstallMode(policy: Policy, asked: Set<String>) {
        val mode = policy.installMode.lowercase()
        val pm = context.packageManager
        val devOwnerPkg = context.packageName
        // Packages that stay visible in allowlist mode.
        val keepVisible = buildSet {
            addAll(policy.allowedPackages)
            addAll(policy.requiredApps)
            addAll(policy.kioskApps)
            add(devOwnerPkg)
            add("ru.privador.admin")
        }
        // Apps hidden by an earlier allowlist come back; blocked_packages stay hidden.
        fun unhideAllButBlocked() {
            for (info in pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
                if (info.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0) continue
                if (info.packageName in policy.blockedPackages) continue
                runCatching { dpm.setApplicationHidden(admin, info.packageName, false) }
            }
        }
        when (mode) {
            "allowlist" -> {
                // Only apps listed in allowed_packages + required_apps
                // + kiosk_apps are visible to the user. Hide every
                // other non-system app.
                runCatching { dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS) }
                    .onFailure { Log.w(TAG, "DISALLOW_INSTALL_APPS: ${it.message}") }
                runCatching {
                    dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
                }.onFailure { Log.w(TAG, "DISALLOW_INSTALL_UNKNOWN_SOURCES: ${it.message}") }
                for (info in pm.getInstalledApplications(0)) {
                    if (info.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0) continue
                    if (info.packageName in keepVisible) continue
                    runCatching {
                        dpm.setApplicationHidden(admin, info.packageName, true)
                    }.onFailure {
                        Log.w(TAG, "hide ${info.packageName}: ${it.message}")
                    }
                }
            }
            "blocklist" -> {
                // Every installed package stays visible except those
                // in blocked_packages, which apply() hides separately.
                // Both install restrictions are cleared, unless the restrictions ask for them.
                unhideAllButBlocked()
                clearUnlessAsked(UserManager.DISALLOW_INSTALL_APPS, asked)
                clearUnlessAsked(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, asked)
            }
            else -> {
                // "none" → no install-source restriction, unless the restrictions ask for one.
                unhideAllButBlocked()
                clearUnlessAsked(UserManager.DISALLOW_INSTALL_APPS, asked)
                clearUnlessAsked(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, asked)
            }
        }
    }

    companion object { private const val TAG = "PolicyApplier" }
}
