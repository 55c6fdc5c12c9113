/*
 * Lists the kinds of command as an enum; in JSON each constant is written as the lowercase
 * snake_case string from its SerialName annotation.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Renaming a constant leaves the JSON unchanged, while editing a SerialName changes what is
 * encoded and decoded.
 */
@Serializable
enum class CommandType {
    @SerialName("lock")
    LOCK,
    @SerialName("unlock")
    UNLOCK,
    @SerialName("wipe")
    WIPE,
    @SerialName("locate")
    LOCATE,
    @SerialName("reboot")
    REBOOT,
    @SerialName("request_inventory")
    REQUEST_INVENTORY,
    @SerialName("apply_policy")
    APPLY_POLICY,
    @SerialName("install_apk")
    INSTALL_APK,
    @SerialName("uninstall_apk")
    UNINSTALL_APK,
    @SerialName("update_apk")
    UPDATE_APK,
    @SerialName("send_message")
    SEND_MESSAGE,
    @SerialName("clear_passcode")
    CLEAR_PASSCODE,
    @SerialName("lost_mode")
    LOST_MODE,
    @SerialName("exit_lost_mode")
    EXIT_LOST_MODE,
    @SerialName("configure_wifi")
    CONFIGURE_WIFI,
    @SerialName("configure_vpn")
    CONFIGURE_VPN,
    @SerialName("configure_app_config")
    CONFIGURE_APP_CONFIG,
    @SerialName("request_attestation")
    REQUEST_ATTESTATION,
    /**
     * Each entry needs its own SerialName, or it would be written under its uppercase constant
     * name.
     */
    @SerialName("remote_assist_request")
    REMOTE_ASSIST_REQUEST,
}
