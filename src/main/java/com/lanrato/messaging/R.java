package com.lanrato.messaging;

public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static int native_dark_bar_icons = 2131034115;
    }

    public static final class color {
        private color() {
        }

        public static int native_accent = 2131099729;
        public static int native_accent_focused = 2131099730;
        public static int native_accent_ink = 2131099731;
        public static int native_border = 2131099732;
        public static int native_canvas = 2131099733;
        public static int native_ink = 2131099734;
        public static int native_muted = 2131099735;
        public static int native_surface = 2131099736;
        public static int native_tint = 2131099737;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int coreflow = 2131230833;
        public static int ic_coreflow_notification = 2131230844;
    }

    public static final class raw {
        private raw() {
        }

        public static int coreflow_update_key = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int android_ui_update_applying = 2131623964;
        public static int android_ui_update_ready = 2131623965;
        public static int android_ui_update_restart = 2131623966;
        public static int android_ui_update_retry = 2131623967;
        public static int android_ui_update_rollback = 2131623968;
        public static int android_update_install = 2131623969;
        public static int android_update_install_canceled = 2131623970;
        public static int android_update_install_failed = 2131623971;
        public static int android_update_origin = 2131623972;
        public static int android_update_permission_required = 2131623973;
        public static int android_update_preparing = 2131623974;
        public static int android_update_ready = 2131623975;
        public static int android_update_verify_again = 2131623976;
        public static int app_name = 2131623979;
        public static int attachment_camera_capture = 2131623980;
        public static int attachment_camera_permission = 2131623981;
        public static int attachment_camera_storage = 2131623982;
        public static int attachment_camera_unavailable = 2131623983;
        public static int attachment_picker_unavailable = 2131623984;
        public static int connection_failed = 2131624011;
        public static int connection_failed_title = 2131624012;
        public static int conversation_shortcut_label = 2131624013;
        public static int direct_call_permission_denied = 2131624016;
        public static int direct_call_unavailable = 2131624017;
        public static int external_link_unavailable = 2131624018;
        public static int gcm_defaultSenderId = 2131624030;
        public static int google_api_key = 2131624034;
        public static int google_app_id = 2131624035;
        public static int installed_files_unavailable = 2131624036;
        public static int kashier_checkout_close = 2131624037;
        public static int kashier_checkout_unavailable = 2131624038;
        public static int leave = 2131624039;
        public static int leave_app = 2131624040;
        public static int meta_browser_unavailable = 2131624041;
        public static int meta_open_browser = 2131624042;
        public static int meta_open_browser_message = 2131624043;
        public static int notification_action_api_origin = 2131624044;
        public static int notification_action_unavailable = 2131624045;
        public static int notification_answer_call = 2131624046;
        public static int notification_assignment = 2131624047;
        public static int notification_call = 2131624048;
        public static int notification_call_channel = 2131624049;
        public static int notification_channel = 2131624050;
        public static int notification_consultation = 2131624051;
        public static int notification_instagram_message = 2131624052;
        public static int notification_mark_read = 2131624053;
        public static int notification_message = 2131624054;
        public static int notification_messenger_message = 2131624055;
        public static int notification_missed_call = 2131624056;
        public static int notification_read_failed = 2131624057;
        public static int notification_read_unconfirmed = 2131624058;
        public static int notification_reminder = 2131624059;
        public static int notification_reply = 2131624060;
        public static int notification_reply_failed = 2131624061;
        public static int notification_reply_invalid = 2131624062;
        public static int notification_reply_unconfirmed = 2131624063;
        public static int notification_test = 2131624064;
        public static int notification_title = 2131624065;
        public static int open_inbox = 2131624066;
        public static int opening_workspace = 2131624067;
        public static int project_id = 2131624068;
        public static int retry = 2131624069;
        public static int scan_add_pages = 2131624070;
        public static int scan_adjust = 2131624071;
        public static int scan_adjust_hint = 2131624072;
        public static int scan_attach_pdf = 2131624073;
        public static int scan_batch_hint = 2131624074;
        public static int scan_camera_failed = 2131624075;
        public static int scan_cancel = 2131624076;
        public static int scan_capture_page = 2131624077;
        public static int scan_clear_target = 2131624078;
        public static int scan_corner_controls = 2131624079;
        public static int scan_count = 2131624080;
        public static int scan_discard = 2131624081;
        public static int scan_discard_message = 2131624082;
        public static int scan_edges_lost = 2131624083;
        public static int scan_find_paper = 2131624084;
        public static int scan_full_image = 2131624085;
        public static int scan_hold_paper = 2131624086;
        public static int scan_keep_editing = 2131624087;
        public static int scan_move_earlier = 2131624088;
        public static int scan_move_later = 2131624089;
        public static int scan_next_sheet = 2131624090;
        public static int scan_open_settings = 2131624091;
        public static int scan_page_failed = 2131624092;
        public static int scan_page_number = 2131624093;
        public static int scan_page_options = 2131624094;
        public static int scan_pdf_failed = 2131624095;
        public static int scan_permission_needed = 2131624096;
        public static int scan_preparing_page = 2131624097;
        public static int scan_preparing_pdf = 2131624098;
        public static int scan_preview = 2131624099;
        public static int scan_remove = 2131624100;
        public static int scan_retake = 2131624101;
        public static int scan_review = 2131624102;
        public static int scan_save_crop = 2131624103;
        public static int scan_target_hint = 2131624104;
        public static int scan_title = 2131624105;
        public static int secure_connection_failed = 2131624107;
        public static int share_attachment_unavailable = 2131624108;
        public static int vault_biometric_enable = 2131624110;
        public static int vault_biometric_unlock = 2131624111;
        public static int vault_biometric_use_password = 2131624112;
        public static int workspace_load_failed = 2131624113;
        public static int workspace_page_unavailable = 2131624114;
        public static int workspace_stopped = 2131624115;
    }

    public static final class style {
        private style() {
        }

        public static int CoreFlowCompatTheme = 2131689633;
        public static int CoreFlowTheme = 2131689634;
    }

    public static final class xml {
        private xml() {
        }

        public static int android_attachment_paths = 2131820544;
        public static int android_update_paths = 2131820545;
    }
}
