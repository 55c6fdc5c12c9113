/*
 * Maps named UI resources to integer identifiers, grouped into nested classes by kind: colors,
 * drawables, a font, launcher mipmaps, strings, themes and XML documents. Code reads a field such
 * as DpcResources.string.app_name and passes the int wherever the platform expects a resource of
 * that kind. Every field is static but not final, so it is not a compile-time constant; callers
 * read the value at run time instead of having it copied into their own code. Neither the outer
 * class nor any nested class can be instantiated, because each has only a private constructor.
 */
package ru.privador.dpc;

public final class DpcResources {

    private DpcResources() {}

    public static final class color {
        public static int brand_dark = 2131034145;
        public static int brand_primary = 2131034146;

        private color() {}
    }

    /**
     * Three launcher layers (background, foreground, monochrome) sit here next to the brand and
     * shield images.
     */
    public static final class drawable {
        public static int ic_brand = 2131165324;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int ic_launcher_monochrome = 2131165336;
        public static int ic_shield = 2131165345;

        private drawable() {}
    }

    public static final class font {
        public static int inter_variable = 2131230720;

        private font() {}
    }

    /**
     * Launcher icons in square and round form, kept apart from the drawable launcher layers above.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    /**
     * String identifiers, grouped by prefix per screen or feature: consent, enroll, jit,
     * policy_fail, ra and status, plus the device admin, lost mode, service and notification
     * channel texts. Within a prefix, names follow a title, body and action pattern, so a new
     * message for a screen should reuse that screen's prefix.
     */
    public static final class string {
        public static int app_name = 2131755036;
        public static int consent_accept = 2131755057;
        public static int consent_decline = 2131755058;
        /**
         * Two sets sit side by side: decline_* has a title, a body and cancel and confirm labels,
         * while declined_* has a title, a heading, a body and a retry label.
         */
        public static int consent_decline_body = 2131755059;
        public static int consent_decline_cancel = 2131755060;
        public static int consent_decline_confirm = 2131755061;
        public static int consent_decline_title = 2131755062;
        public static int consent_declined_body = 2131755063;
        public static int consent_declined_heading = 2131755064;
        public static int consent_declined_retry = 2131755065;
        public static int consent_declined_title = 2131755066;
        public static int consent_heading = 2131755067;
        public static int consent_intro = 2131755068;
        public static int consent_legal_body = 2131755069;
        /**
         * Each consent topic has a _title and _body pair (location, network, periphery,
         * remote_assist), so a new topic needs both entries.
         */
        public static int consent_location_body = 2131755070;
        public static int consent_location_title = 2131755071;
        public static int consent_network_body = 2131755072;
        public static int consent_network_title = 2131755073;
        public static int consent_periphery_body = 2131755074;
        public static int consent_periphery_title = 2131755075;
        public static int consent_remote_assist_body = 2131755076;
        public static int consent_remote_assist_title = 2131755077;
        public static int consent_required_badge = 2131755078;
        public static int consent_title = 2131755079;
        public static int device_admin_description = 2131755082;
        public static int device_admin_label = 2131755083;
        /**
         * Enrollment has two entry paths: scan_qr, paired with the camera_permission and
         * grant_permission texts, and paste_code, paired with paste_hint.
         */
        public static int enroll_already = 2131755085;
        public static int enroll_camera_permission = 2131755086;
        public static int enroll_close = 2131755087;
        public static int enroll_grant_permission = 2131755088;
        public static int enroll_help_body = 2131755089;
        public static int enroll_help_title = 2131755090;
        public static int enroll_paste_code = 2131755091;
        public static int enroll_paste_hint = 2131755092;
        public static int enroll_redeem = 2131755093;
        public static int enroll_scan_qr = 2131755094;
        public static int enroll_subtitle = 2131755095;
        public static int enroll_success = 2131755096;
        public static int enroll_title = 2131755097;
        /**
         * The accessibility labels match the six jit_action_* entries one for one (debug_logs,
         * exit_kiosk, install_apk, open_settings, reboot, restart_app), so adding an action means
         * adding both.
         */
        public static int jit_a11y_action_debug_logs = 2131755108;
        public static int jit_a11y_action_exit_kiosk = 2131755109;
        public static int jit_a11y_action_install_apk = 2131755110;
        public static int jit_a11y_action_open_settings = 2131755111;
        public static int jit_a11y_action_reboot = 2131755112;
        public static int jit_a11y_action_restart_app = 2131755113;
        public static int jit_a11y_countdown = 2131755114;
        public static int jit_a11y_countdown_ready = 2131755115;
        public static int jit_a11y_picker_item = 2131755116;
        public static int jit_a11y_pin_dialog_title = 2131755117;
        public static int jit_a11y_pin_field = 2131755118;
        public static int jit_a11y_progress = 2131755119;
        public static int jit_a11y_screen_heading = 2131755120;
        public static int jit_a11y_session_status = 2131755121;
        public static int jit_action_debug_logs = 2131755122;
        public static int jit_action_exit_kiosk = 2131755123;
        public static int jit_action_install_apk = 2131755124;
        public static int jit_action_open_settings = 2131755125;
        public static int jit_action_reboot = 2131755126;
        public static int jit_action_restart_app = 2131755127;
        public static int jit_cancel = 2131755128;
        public static int jit_close = 2131755129;
        /**
         * Confirmation texts exist for only three actions: exit_kiosk, reboot and restart_app.
         * Reboot alone also has a countdown string, and open_settings, debug_logs and install_apk
         * have none.
         */
        public static int jit_confirm_exit_kiosk_body = 2131755130;
        public static int jit_confirm_exit_kiosk_proceed = 2131755131;
        public static int jit_confirm_exit_kiosk_title = 2131755132;
        public static int jit_confirm_reboot_body = 2131755133;
        public static int jit_confirm_reboot_countdown = 2131755134;
        public static int jit_confirm_reboot_proceed = 2131755135;
        public static int jit_confirm_reboot_title = 2131755136;
        public static int jit_confirm_restart_app_body = 2131755137;
        public static int jit_confirm_restart_app_proceed = 2131755138;
        public static int jit_confirm_restart_app_title = 2131755139;
        /**
         * One of four notification channel name and description pairs, alongside
         * notification_channel_service, policy_fail_channel and ra_notif_channel.
         */
        public static int jit_notif_channel = 2131755140;
        public static int jit_notif_channel_desc = 2131755141;
        public static int jit_notif_text = 2131755142;
        public static int jit_notif_title = 2131755143;
        /**
         * Progress texts cover debug_logs, install_apk and restart_app. Only the first two have
         * their own _hint; jit_progress_generic_hint is the one shared hint.
         */
        public static int jit_progress_debug_logs = 2131755144;
        public static int jit_progress_debug_logs_hint = 2131755145;
        public static int jit_progress_generic_hint = 2131755146;
        public static int jit_progress_install_apk = 2131755147;
        public static int jit_progress_install_apk_hint = 2131755148;
        public static int jit_progress_restart_app = 2131755149;
        /**
         * Results come in ok and fail pairs for debug_logs, install_apk and restart_app.
         * Exit_kiosk has only an ok text, reboot has a scheduled text, and open_settings has no
         * result string.
         */
        public static int jit_result_debug_logs_fail = 2131755150;
        public static int jit_result_debug_logs_ok = 2131755151;
        public static int jit_result_details = 2131755152;
        public static int jit_result_exit_kiosk_ok = 2131755153;
        public static int jit_result_install_apk_fail = 2131755154;
        public static int jit_result_install_apk_ok = 2131755155;
        public static int jit_result_reboot_scheduled = 2131755156;
        public static int jit_result_restart_app_fail = 2131755157;
        public static int jit_result_restart_app_ok = 2131755158;
        public static int jit_screen_session_until = 2131755159;
        public static int jit_screen_title = 2131755160;
        public static int jit_session_inactive = 2131755161;
        public static int lost_mode_default_message = 2131755162;
        public static int notification_channel_service = 2131755322;
        public static int notification_channel_service_desc = 2131755323;
        public static int policy_fail_channel = 2131755329;
        public static int policy_fail_channel_desc = 2131755330;
        public static int policy_fail_close = 2131755331;
        public static int policy_fail_empty = 2131755332;
        public static int policy_fail_notif_body = 2131755333;
        public static int policy_fail_notif_title = 2131755334;
        /**
         * The policy_fail PIN set repeats the status_pin set (title, label, hint, submit, wrong,
         * locked, network error). It adds pin_unavailable and names its lockout text pin_lockout,
         * where status uses status_pin_lockout_remaining.
         */
        public static int policy_fail_pin_hint = 2131755335;
        public static int policy_fail_pin_label = 2131755336;
        public static int policy_fail_pin_locked = 2131755337;
        public static int policy_fail_pin_lockout = 2131755338;
        public static int policy_fail_pin_network_error = 2131755339;
        public static int policy_fail_pin_submit = 2131755340;
        public static int policy_fail_pin_title = 2131755341;
        public static int policy_fail_pin_unavailable = 2131755342;
        public static int policy_fail_pin_wrong = 2131755343;
        public static int policy_fail_policy = 2131755344;
        public static int policy_fail_screen_subtitle = 2131755345;
        public static int policy_fail_screen_title = 2131755346;
        public static int policy_fail_when = 2131755347;
        /**
         * Remote assist strings cover a request, a consent prompt with accept and reject, an
         * active session, the control feature with its accessibility settings texts, a
         * notification channel and a session-ended message.
         */
        public static int ra_active_body = 2131755348;
        public static int ra_active_title = 2131755349;
        public static int ra_consent_accept = 2131755350;
        public static int ra_consent_body = 2131755351;
        public static int ra_consent_reject = 2131755352;
        public static int ra_consent_title = 2131755353;
        public static int ra_control_a11y_desc = 2131755354;
        public static int ra_control_a11y_summary = 2131755355;
        public static int ra_control_active_body = 2131755356;
        public static int ra_control_active_title = 2131755357;
        public static int ra_control_enable_hint = 2131755358;
        public static int ra_control_open_settings = 2131755359;
        public static int ra_notif_channel = 2131755360;
        public static int ra_notif_channel_desc = 2131755361;
        public static int ra_request_body = 2131755362;
        public static int ra_request_title = 2131755363;
        public static int ra_session_ended = 2131755364;
        public static int service_notification_text = 2131755372;
        public static int service_notification_title = 2131755373;
        public static int status_action_about = 2131755379;
        public static int status_action_help = 2131755380;
        public static int status_action_unenroll = 2131755381;
        public static int status_cancel = 2131755383;
        public static int status_connecting = 2131755384;
        /**
         * Eight status_field_* labels for the status screen rows, next to the four
         * status_section_* headings below.
         */
        public static int status_field_android = 2131755385;
        public static int status_field_api = 2131755386;
        public static int status_field_app_version = 2131755387;
        public static int status_field_device_id = 2131755388;
        public static int status_field_model = 2131755389;
        public static int status_field_mqtt = 2131755390;
        public static int status_field_serial = 2131755391;
        public static int status_field_tenant = 2131755392;
        public static int status_help_body = 2131755393;
        public static int status_help_call = 2131755394;
        public static int status_help_phone_label = 2131755395;
        public static int status_help_title = 2131755396;
        public static int status_offline = 2131755397;
        public static int status_online = 2131755398;
        public static int status_pin_hint = 2131755399;
        public static int status_pin_label = 2131755400;
        public static int status_pin_locked = 2131755401;
        public static int status_pin_lockout_remaining = 2131755402;
        public static int status_pin_network_error = 2131755403;
        public static int status_pin_submit = 2131755404;
        public static int status_pin_title = 2131755405;
        public static int status_pin_wrong = 2131755406;
        public static int status_protected_subtitle = 2131755407;
        public static int status_protected_title = 2131755408;
        public static int status_section_actions = 2131755409;
        public static int status_section_admin = 2131755410;
        public static int status_section_connection = 2131755411;
        public static int status_section_device = 2131755412;
        /**
         * The unenroll confirmation texts, alongside status_action_unenroll and status_cancel.
         */
        public static int status_unenroll_confirm = 2131755413;
        public static int status_unenroll_message = 2131755414;
        public static int status_unenroll_title = 2131755415;

        private string() {}
    }

    /**
     * A base theme plus LostMode and Starting variants, whose names extend the base name.
     */
    public static final class style {
        public static int Theme_PrivadorDpc = 2131821107;
        public static int Theme_PrivadorDpc_LostMode = 2131821108;
        public static int Theme_PrivadorDpc_Starting = 2131821109;

        private style() {}
    }

    /**
     * Four XML resource identifiers. As with every group here, a value only names a resource and
     * says nothing about its contents.
     */
    public static final class xml {
        public static int data_extraction_rules = 2131951616;
        public static int device_admin = 2131951617;
        public static int network_security_config = 2131951618;
        public static int remote_control_accessibility = 2131951619;

        private xml() {}
    }
}
