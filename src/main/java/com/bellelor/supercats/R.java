package com.bellelor.supercats;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int background_grey_light = 0x7f05001f;
        public static final int black = 0x7f050022;
        public static final int colorTransparent = 0x7f050031;
        public static final int navigation_bar_background = 0x7f0502f0;
        public static final int purple_200 = 0x7f0502fb;
        public static final int purple_500 = 0x7f0502fc;
        public static final int purple_700 = 0x7f0502fd;
        public static final int status_bar_background = 0x7f050304;
        public static final int teal_200 = 0x7f05030b;
        public static final int teal_700 = 0x7f05030c;
        public static final int white = 0x7f05030f;

        private color() {
        }
    }

    public static final class dimen {
        public static final int font_l = 0x7f060095;
        public static final int font_m = 0x7f060096;
        public static final int font_s = 0x7f060097;
        public static final int font_xl = 0x7f060098;
        public static final int radio_button_padding = 0x7f060321;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int background_top = 0x7f07007a;
        public static final int ic_error_outline_black_36dp = 0x7f070091;
        public static final int ic_launcher_background = 0x7f070093;
        public static final int ic_launcher_foreground = 0x7f070094;
        public static final int icon_notification = 0x7f07009d;
        public static final int logo = 0x7f07009f;
        public static final int processed_b1 = 0x7f0700e8;
        public static final int splash = 0x7f0700e9;
        public static final int supercat_image_device_a = 0x7f0700ea;
        public static final int supercat_image_device_b = 0x7f0700eb;
        public static final int supercat_image_device_c = 0x7f0700ec;
        public static final int supercat_image_device_connection = 0x7f0700ed;
        public static final int transparent_bg_search = 0x7f0700f1;
        public static final int watch_background = 0x7f0700f2;

        private drawable() {
        }
    }

    public static final class id {
        public static final int fw_test_title = 0x7f0800c9;
        public static final int logo = 0x7f0800f4;
        public static final int main_icon = 0x7f0800f6;
        public static final int main_icon_bg = 0x7f0800f7;
        public static final int progress_bar = 0x7f080168;
        public static final int status = 0x7f0801af;
        public static final int status_bg = 0x7f0801b0;
        public static final int status_message = 0x7f0801b1;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_dfu = 0x7f0b001c;
        public static final int activity_main = 0x7f0b001d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int app_icon = 0x7f0d0000;
        public static final int app_icon_round = 0x7f0d0001;
        public static final int ic_launcher = 0x7f0d0002;
        public static final int ic_launcher_round = 0x7f0d0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0f001c;
        public static final int app_updating = 0x7f0f001d;
        public static final int click_to_scan = 0x7f0f0030;
        public static final int connect_failed = 0x7f0f0031;
        public static final int connected = 0x7f0f0032;
        public static final int connecting = 0x7f0f0033;
        public static final int connecting_hint = 0x7f0f0034;
        public static final int disconnected = 0x7f0f0035;
        public static final int error = 0x7f0f0036;
        public static final int gps_permission_reason = 0x7f0f003c;
        public static final int notification_connected = 0x7f0f00a4;
        public static final int notification_notify = 0x7f0f00a5;
        public static final int notification_reminder = 0x7f0f00a6;
        public static final int ota_connecting = 0x7f0f00a7;
        public static final int scan_hint = 0x7f0f00ad;
        public static final int scanning = 0x7f0f00ae;
        public static final int something_wrong = 0x7f0f00b5;
        public static final int step_patiently = 0x7f0f00b7;
        public static final int update = 0x7f0f00b8;
        public static final int update_completed = 0x7f0f00b9;
        public static final int update_fw = 0x7f0f00ba;
        public static final int update_fw_hint = 0x7f0f00bb;
        public static final int updating = 0x7f0f00bc;
        public static final int version_current = 0x7f0f00bd;
        public static final int version_latest = 0x7f0f00be;
        public static final int version_msg = 0x7f0f00bf;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_SuperCats = 0x7f100274;
        public static final int Theme_SuperCats_Transparent = 0x7f100275;
        public static final int button_text = 0x7f100468;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 0x7f120000;
        public static final int data_extraction_rules = 0x7f120001;

        private xml() {
        }
    }
}
