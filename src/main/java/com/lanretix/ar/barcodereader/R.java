package com.lanretix.ar.barcodereader;

public final class R {
    public static final class array {
        public static final int barcode_action_email=0x7f0c0001;
        public static final int barcode_action_jan_code=0x7f0c0002;
        public static final int barcode_action_url=0x7f0c0000;
    }
    public static final class attr {
        public static final int ambientEnabled=0x7f010010;
        public static final int cameraBearing=0x7f010001;
        public static final int cameraTargetLat=0x7f010002;
        public static final int cameraTargetLng=0x7f010003;
        public static final int cameraTilt=0x7f010004;
        public static final int cameraZoom=0x7f010005;
        public static final int liteMode=0x7f010006;
        public static final int mapType=0x7f010000;
        public static final int uiCompass=0x7f010007;
        public static final int uiMapToolbar=0x7f01000f;
        public static final int uiRotateGestures=0x7f010008;
        public static final int uiScrollGestures=0x7f010009;
        public static final int uiTiltGestures=0x7f01000a;
        public static final int uiZoomControls=0x7f01000b;
        public static final int uiZoomGestures=0x7f01000c;
        public static final int useViewLifecycle=0x7f01000d;
        public static final int zOrderOnTop=0x7f01000e;
    }
    public static final class color {
        public static final int com_norbelor_appcm_dialog_button=0x7f0a000d;
        public static final int com_norbelor_appcm_dialog_button_pressed=0x7f0a000e;
        public static final int light_gray=0x7f0a0010;
        public static final int white=0x7f0a000f;
    }
    public static final class drawable {
        public static final int com_norbelor_appcm_button_background=0x7f020042;
        public static final int com_norbelor_appcm_button_close=0x7f020043;
        public static final int com_norbelor_appcm_button_reload=0x7f020044;
        public static final int com_norbelor_appcm_checkbox_volume=0x7f020045;
        public static final int com_norbelor_appcm_ic_close=0x7f020046;
        public static final int com_norbelor_appcm_ic_close_pressed=0x7f020047;
        public static final int com_norbelor_appcm_ic_reload=0x7f020048;
        public static final int com_norbelor_appcm_ic_reload_pressed=0x7f020049;
        public static final int com_norbelor_appcm_ic_sound_off=0x7f02004a;
        public static final int com_norbelor_appcm_ic_sound_off_pressed=0x7f02004b;
        public static final int com_norbelor_appcm_ic_sound_on=0x7f02004c;
        public static final int com_norbelor_appcm_ic_sound_on_pressed=0x7f02004d;
        public static final int com_norbelor_appcm_popup_button_cancel=0x7f02004e;
        public static final int com_norbelor_appcm_popup_button_exit=0x7f02004f;
        public static final int com_norbelor_appcm_popup_finish_movie_background=0x7f020050;
        public static final int com_norbelor_appcm_popup_movie_background=0x7f020051;
        public static final int com_norbelor_appcm_popup_tab_background=0x7f020052;
        public static final int ic_launcher=0x7f020078;
        public static final int ic_plusone_medium_off_client=0x7f02007d;
        public static final int ic_plusone_small_off_client=0x7f02007e;
        public static final int ic_plusone_standard_off_client=0x7f02007f;
        public static final int ic_plusone_tall_off_client=0x7f020080;
        public static final int list_item_selector=0x7f02009f;
        public static final int menu_arrow=0x7f0200a6;
    }
    public static final class id {
        public static final int button_delete=0x7f0d006e;
        public static final int button_edit=0x7f0d001a;
        public static final int close=0x7f0d003e;
        public static final int divider=0x7f0d003f;
        public static final int exit=0x7f0d0040;
        public static final int hybrid=0x7f0d0004;
        public static final int layout_ad=0x7f0d001c;
        public static final int layout_barcode_pickup_info=0x7f0d001f;
        public static final int layout_camera=0x7f0d0022;
        public static final int listview=0x7f0d001b;
        public static final int none=0x7f0d0005;
        public static final int normal=0x7f0d0006;
        public static final int satellite=0x7f0d0007;
        public static final int surface_view=0x7f0d005e;
        public static final int terrain=0x7f0d0008;
        public static final int text_barcode_origin_text=0x7f0d001d;
        public static final int text_barcode_pickup_info=0x7f0d0020;
        public static final int text_barcode_read_data=0x7f0d001e;
        public static final int text_origin_text=0x7f0d006d;
        public static final int text_pickup_info=0x7f0d006c;
        public static final int text_scanned_date=0x7f0d006b;
        public static final int textView=0x7f0d003d;
        public static final int webview=0x7f0d0021;
        public static final int wrap=0x7f0d003c;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f070000;
    }
    public static final class layout {
        public static final int activity_barcode_history=0x7f030000;
        public static final int activity_barcode_origin_text=0x7f030001;
        public static final int activity_barcode_result=0x7f030002;
        public static final int activity_barcode_scan=0x7f030003;
        public static final int com_norbelor_appcm_popup=0x7f03000f;
        public static final int com_norbelor_appcm_popup_finish=0x7f030010;
        public static final int com_norbelor_appcm_related=0x7f030011;
        public static final int fragment_camera=0x7f030018;
        public static final int list_item_barcode_history=0x7f03001c;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int barcode_pickup_info=0x7f08001a;
        public static final int barcode_read_data=0x7f080019;
        public static final int camera_error=0x7f08001e;
        public static final int com_norbelor_appcm_btn_cancel=0x7f080014;
        public static final int com_norbelor_appcm_btn_exit=0x7f080013;
        public static final int com_norbelor_appcm_popup_title=0x7f080012;
        public static final int complete=0x7f080016;
        public static final int delete=0x7f080017;
        public static final int edit=0x7f080015;
        public static final int head_barcode_history=0x7f08001d;
        public static final int head_barcode_reader=0x7f08001b;
        public static final int head_barcode_result=0x7f08001c;
        public static final int message_deleted=0x7f080018;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
    public static final class styleable {
        public static final int[] MapAttrs = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
            0x7f010010
        };
        public static final int MapAttrs_ambientEnabled = 16;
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
    }
    public static final class xml {
        public static final int ecommerce_tracker=0x7f050000;
        public static final int global_tracker=0x7f050001;
    }
}
