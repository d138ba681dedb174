package de.renvodor.display;

public final class R {
    private R() {}

    public static final class color {
        public static int fl_creme = 2131034161;
        public static int fl_glut = 2131034162;
        public static int fl_navy = 2131034163;
        public static int fl_navy_deep = 2131034164;
        public static int fl_nebel = 2131034165;
        public static int fl_orange = 2131034166;
        public static int fl_sand = 2131034167;
        public static int ic_launcher_background = 2131034172;
        public static int ui_bg = 2131034209;
        public static int ui_focus = 2131034210;
        public static int ui_on_primary = 2131034211;
        public static int ui_primary = 2131034212;
        public static int ui_stroke = 2131034213;
        public static int ui_surface = 2131034214;
        public static int ui_text = 2131034215;
        public static int ui_text_secondary = 2131034216;

        private color() {}
    }

    public static final class drawable {
        public static int banner_tv = 2131165263;
        public static int btn_primary = 2131165268;
        public static int btn_secondary = 2131165273;
        public static int card_bg = 2131165274;
        public static int field_bg = 2131165275;
        public static int ic_launcher_fg = 2131165282;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623965;
        public static int title_connect = 2131624034;
        public static int notif_channel_standby = 2131624009;
        public static int notif_channel_alert = 2131624008;
        public static int notif_open = 2131624010;
        public static int notif_standby = 2131624011;
        public static int exit_hint = 2131623993;
        public static int status_idle = 2131624031;
        public static int status_pairing = 2131624032;
        public static int status_connecting = 2131624030;
        public static int status_connected = 2131624029;
        public static int status_reconnecting = 2131624033;
        public static int paired_ok = 2131624016;
        public static int err_qr_invalid = 2131623990;
        public static int err_cert = 2131623987;
        public static int section_manual = 2131624021;
        public static int hint_host = 2131623995;
        public static int hint_port = 2131623997;
        public static int hint_pin = 2131623996;
        public static int btn_manual_pair = 2131623969;
        public static int section_found = 2131624019;
        public static int found_none = 2131623994;
        public static int btn_scan = 2131623973;
        public static int btn_connect_last = 2131623967;
        public static int btn_forget = 2131623968;
        public static int dlg_fp_title = 2131623984;
        public static int dlg_fp_msg = 2131623983;
        public static int dlg_trust = 2131623985;
        public static int dlg_cancel = 2131623982;
        public static int err_network = 2131623989;
        public static int err_server = 2131623991;
        public static int err_input = 2131623988;
        public static int err_camera = 2131623986;
        public static int err_settings = 2131623992;
        public static int section_auto = 2131624018;
        public static int setting_auto = 2131624023;
        public static int setting_auto_desc = 2131624024;
        public static int section_orientation = 2131624022;
        public static int orient_auto = 2131624013;
        public static int orient_landscape = 2131624014;
        public static int orient_portrait = 2131624015;
        public static int section_launcher = 2131624020;
        public static int setting_launcher = 2131624026;
        public static int setting_launcher_desc = 2131624027;
        public static int btn_perm_admin = 2131623970;
        public static int btn_perm_overlay = 2131623972;
        public static int btn_perm_battery = 2131623971;
        public static int setting_boot = 2131624025;
        public static int admin_explain = 2131623963;
        public static int info_no_camera = 2131623998;
        public static int open_settings = 2131624012;
        public static int tv_dpad_hint = 2131624035;
        private string() {}
    }

    public static final class style {
        public static int Theme_RenvoDor = 2131689738;
        public static int Theme_RenvoDor_Display = 2131689739;
        private style() {}
    }

    public static final class xml {
        public static int device_admin = 2131820544;
        private xml() {}
    }
}
