package com.google.android.gms.plus;

public final class R {
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837592;
        public static final int common_ic_googleplayservices = 2130837593;
        public static final int common_signin_btn_icon_dark = 2130837594;
        public static final int common_signin_btn_icon_disabled_dark = 2130837595;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837596;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837597;
        public static final int common_signin_btn_icon_disabled_light = 2130837598;
        public static final int common_signin_btn_icon_focus_dark = 2130837599;
        public static final int common_signin_btn_icon_focus_light = 2130837600;
        public static final int common_signin_btn_icon_light = 2130837601;
        public static final int common_signin_btn_icon_normal_dark = 2130837602;
        public static final int common_signin_btn_icon_normal_light = 2130837603;
        public static final int common_signin_btn_icon_pressed_dark = 2130837604;
        public static final int common_signin_btn_icon_pressed_light = 2130837605;
        public static final int common_signin_btn_text_dark = 2130837606;
        public static final int common_signin_btn_text_disabled_dark = 2130837607;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837608;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837609;
        public static final int common_signin_btn_text_disabled_light = 2130837610;
        public static final int common_signin_btn_text_focus_dark = 2130837611;
        public static final int common_signin_btn_text_focus_light = 2130837612;
        public static final int common_signin_btn_text_light = 2130837613;
        public static final int common_signin_btn_text_normal_dark = 2130837614;
        public static final int common_signin_btn_text_normal_light = 2130837615;
        public static final int common_signin_btn_text_pressed_dark = 2130837616;
        public static final int common_signin_btn_text_pressed_light = 2130837617;
        public static final int ic_plusone_medium_off_client = 2130837687;
        public static final int ic_plusone_small_off_client = 2130837688;
        public static final int ic_plusone_standard_off_client = 2130837689;
        public static final int ic_plusone_tall_off_client = 2130837690;
    }

    public static final class string {
        public static final int common_android_wear_notification_needs_update_text = 2131492987;
        public static final int common_android_wear_update_text = 2131492988;
        public static final int common_android_wear_update_title = 2131492989;
        public static final int common_google_play_services_enable_button = 2131492990;
        public static final int common_google_play_services_enable_text = 2131492991;
        public static final int common_google_play_services_enable_title = 2131492992;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131492993;
        public static final int common_google_play_services_install_button = 2131492994;
        public static final int common_google_play_services_install_text_phone = 2131492995;
        public static final int common_google_play_services_install_text_tablet = 2131492996;
        public static final int common_google_play_services_install_title = 2131492997;
        public static final int common_google_play_services_invalid_account_text = 2131492998;
        public static final int common_google_play_services_invalid_account_title = 2131492999;
        public static final int common_google_play_services_needs_enabling_title = 2131493000;
        public static final int common_google_play_services_network_error_text = 2131493001;
        public static final int common_google_play_services_network_error_title = 2131493002;
        public static final int common_google_play_services_notification_needs_installation_title = 2131493003;
        public static final int common_google_play_services_notification_needs_update_title = 2131493004;
        public static final int common_google_play_services_notification_ticker = 2131493005;
        public static final int common_google_play_services_unknown_issue = 2131493006;
        public static final int common_google_play_services_unsupported_text = 2131493007;
        public static final int common_google_play_services_unsupported_title = 2131493008;
        public static final int common_google_play_services_update_button = 2131493009;
        public static final int common_google_play_services_update_text = 2131493010;
        public static final int common_google_play_services_update_title = 2131493011;
        public static final int common_open_on_phone = 2131493012;
        public static final int common_signin_button_text = 2131493013;
        public static final int common_signin_button_text_long = 2131493014;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427328;
    }

    public static final class style {
    }

    public static final class id {
        public static final int adjust_height = 2131361798;
        public static final int adjust_width = 2131361799;
        public static final int hybrid = 2131361801;
        public static final int none = 2131361800;
        public static final int normal = 2131361802;
        public static final int satellite = 2131361803;
        public static final int terrain = 2131361804;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131230754;
        public static final int common_signin_btn_dark_text_default = 2131230755;
        public static final int common_signin_btn_dark_text_disabled = 2131230756;
        public static final int common_signin_btn_dark_text_focused = 2131230757;
        public static final int common_signin_btn_dark_text_pressed = 2131230758;
        public static final int common_signin_btn_default_background = 2131230759;
        public static final int common_signin_btn_light_text_default = 2131230760;
        public static final int common_signin_btn_light_text_disabled = 2131230761;
        public static final int common_signin_btn_light_text_focused = 2131230762;
        public static final int common_signin_btn_light_text_pressed = 2131230763;
        public static final int common_signin_btn_text_dark = 2131230785;
        public static final int common_signin_btn_text_light = 2131230786;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] LoadingImageView = new int[]{2130771976, 2130771977, 2130771978};
        public static final int[] MapAttrs = new int[]{2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994};
    }

    public static final class attr {
        public static final int cameraBearing = 2130771980;
        public static final int cameraTargetLat = 2130771981;
        public static final int cameraTargetLng = 2130771982;
        public static final int cameraTilt = 2130771983;
        public static final int cameraZoom = 2130771984;
        public static final int circleCrop = 2130771978;
        public static final int imageAspectRatio = 2130771977;
        public static final int imageAspectRatioAdjust = 2130771976;
        public static final int liteMode = 2130771985;
        public static final int mapType = 2130771979;
        public static final int uiCompass = 2130771986;
        public static final int uiMapToolbar = 2130771994;
        public static final int uiRotateGestures = 2130771987;
        public static final int uiScrollGestures = 2130771988;
        public static final int uiTiltGestures = 2130771989;
        public static final int uiZoomControls = 2130771990;
        public static final int uiZoomGestures = 2130771991;
        public static final int useViewLifecycle = 2130771992;
        public static final int zOrderOnTop = 2130771993;
    }
}
