package com.drarevel.blinkup;

public final class R {
	public static final class layout {
		public static final int __bu_clear_wifi = 0x7f030000;
		public static final int __bu_interstitial = 0x7f030001;
		public static final int __bu_legacy_mode = 0x7f030002;
		public static final int __bu_network_list_item = 0x7f030003;
		public static final int __bu_wifi = 0x7f030004;
		public static final int __bu_wifi_select = 0x7f030005;
		public static final int __bu_wifi_select_header = 0x7f030006;
		public static final int __bu_wps = 0x7f030007;
	}
	public static final class id {
		public static final int __bu_blinkup_button = 0x7f0a0021;
		public static final int __bu_blinkup_desc = 0x7f0a0020;
		public static final int __bu_clear_wifi_header = 0x7f0a001f;
		public static final int __bu_interstitial = 0x7f0a0022;
		public static final int __bu_legacy_mode = 0x7f0a0023;
		public static final int __bu_legacy_mode_checkbox = 0x7f0a0024;
		public static final int __bu_remember_password = 0x7f0a0027;
		public static final int __bu_show_password = 0x7f0a0028;
		public static final int __bu_wifi_ssid = 0x7f0a0025;
		public static final int __bu_wifi_password = 0x7f0a0026;
		public static final int __bu_network_list = 0x7f0a0029;
		public static final int __bu_wifi_select_header = 0x7f0a002a;
		public static final int __bu_wps_pin_optional = 0x7f0a002b;
		public static final int __bu_wps_info = 0x7f0a002c;
	}
	public static final class style {
		public static final int BlinkUp_Header = 0x7f0c0006;
		public static final int BlinkUp_SelectableText = 0x7f0c0007;
	}
	public static final class drawable {
		public static final int __bu_border_background = 0x7f020000;
	}
	public static final class dimen {
		public static final int __bu_lbl_width = 0x7f08001d;
		public static final int __bu_padding = 0x7f08001e;
	}
	public static final class string {
		public static final int __bu_blinkup_footer = 0x7f0700ee;
		public static final int __bu_low_frame_rate_title = 0x7f0700fd;
		public static final int __bu_low_frame_rate_desc = 0x7f0700fa;
		public static final int __bu_low_frame_rate_proceed_anyway = 0x7f0700fc;
		public static final int __bu_low_frame_rate_go_to_settings = 0x7f0700fb;
		public static final int __bu_logged_in_as = 0x7f0700f9;
		public static final int __bu_wps_pin = 0x7f070106;
		public static final int __bu_wps_info = 0x7f070105;
		public static final int __bu_countdown_desc = 0x7f0700f4;
		public static final int __bu_legacy_mode_link = 0x7f0700f8;
		public static final int __bu_interstitial_image = 0x7f0700f5;
		public static final int __bu_ssid = 0x7f070104;
		public static final int __bu_password = 0x7f070100;
		public static final int __bu_show_password = 0x7f070103;
		public static final int __bu_remember_password = 0x7f070101;
		public static final int __bu_ok = 0x7f0700ff;
		public static final int __bu_blinkup_desc = 0x7f0700ed;
		public static final int __bu_clear_wireless = 0x7f0700f2;
		public static final int __bu_clear_device_settings = 0x7f0700f1;
		public static final int __bu_choose_wifi_network = 0x7f0700f0;
		public static final int __bu_change_network = 0x7f0700ef;
		public static final int __bu_send_blinkup = 0x7f070102;
		public static final int __bu_connect_using_wps = 0x7f0700f3;
		public static final int __bu_legacy_mode = 0x7f0700f6;
		public static final int __bu_legacy_mode_desc = 0x7f0700f7;
		public static final int __bu_next = 0x7f0700fe;
	}
}
