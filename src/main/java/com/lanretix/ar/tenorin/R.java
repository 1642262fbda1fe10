package com.lanretix.ar.tenorin;

public final class R {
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
        public static final int back_half_trans=0x7f0a0017;
        public static final int back_offwhite=0x7f0a0016;
        public static final int back_write=0x7f0a0014;
        public static final int bg_white=0x7f0a0018;
        public static final int light_gray=0x7f0a0010;
        public static final int separator=0x7f0a0015;
        public static final int text_black=0x7f0a0013;
        public static final int text_color=0x7f0a0011;
        public static final int text_gray=0x7f0a0019;
        public static final int text_write=0x7f0a0012;
    }
    public static final class drawable {
        public static final int au_kantan_kessai=0x7f020000;
        public static final int border=0x7f020006;
        public static final int bt_back=0x7f020007;
        public static final int bt_home_off=0x7f020008;
        public static final int bt_home_on=0x7f020009;
        public static final int bt_info_top=0x7f02000a;
        public static final int bt_infotop_off=0x7f02000b;
        public static final int bt_infotop_on=0x7f02000c;
        public static final int bt_logout=0x7f02000d;
        public static final int bt_logout_off=0x7f02000e;
        public static final int bt_logout_on=0x7f02000f;
        public static final int bt_off=0x7f020010;
        public static final int bt_on=0x7f020011;
        public static final int bt_save=0x7f020012;
        public static final int bt_save_off=0x7f020013;
        public static final int bt_save_on=0x7f020014;
        public static final int bt_share=0x7f020015;
        public static final int bt_share_off=0x7f020016;
        public static final int bt_share_on=0x7f020017;
        public static final int bt_three_d=0x7f020018;
        public static final int bt_three_d_off=0x7f020019;
        public static final int bt_three_d_on=0x7f02001a;
        public static final int bt_two_d=0x7f02001b;
        public static final int bt_two_d_off=0x7f02001c;
        public static final int bt_two_d_on=0x7f02001d;
        public static final int btn_back=0x7f02001e;
        public static final int btn_back_off=0x7f02001f;
        public static final int btn_back_on=0x7f020020;
        public static final int btn_logout=0x7f020021;
        public static final int btn_logout_off=0x7f020022;
        public static final int btn_logout_on=0x7f020023;
        public static final int btn_top=0x7f020024;
        public static final int btn_top_off=0x7f020025;
        public static final int btn_top_on=0x7f020026;
        public static final int button=0x7f020027;
        public static final int button_highlight=0x7f020028;
        public static final int button_normal=0x7f020029;
        public static final int button_pressed=0x7f02002a;
        public static final int buy=0x7f02002b;
        public static final int buy_off=0x7f02002c;
        public static final int buy_on=0x7f02002d;
        public static final int datalist_remove=0x7f020053;
        public static final int datalist_remove_off=0x7f020054;
        public static final int datalist_remove_on=0x7f020055;
        public static final int datalist_set=0x7f020056;
        public static final int datalist_set_off=0x7f020057;
        public static final int datalist_set_on=0x7f020058;
        public static final int download_top_bar=0x7f020060;
        public static final int downroadingdate_bg=0x7f020061;
        public static final int foot_bg=0x7f020068;
        public static final int footer_line=0x7f02006c;
        public static final int hane_s=0x7f020070;
        public static final int head_bg=0x7f020071;
        public static final int head_icon_dl=0x7f020072;
        public static final int head_id=0x7f020073;
        public static final int header=0x7f020074;
        public static final int howto_title=0x7f020077;
        public static final int ic_launcher=0x7f020078;
        public static final int ic_menu_home_stt=0x7f02007a;
        public static final int ic_plusone_medium_off_client=0x7f02007d;
        public static final int ic_plusone_small_off_client=0x7f02007e;
        public static final int ic_plusone_standard_off_client=0x7f02007f;
        public static final int ic_plusone_tall_off_client=0x7f020080;
        public static final int info_btn_agreement=0x7f020081;
        public static final int info_btn_agreement_off=0x7f020082;
        public static final int info_btn_agreement_on=0x7f020083;
        public static final int info_btn_credit=0x7f020084;
        public static final int info_btn_credit_off=0x7f020085;
        public static final int info_btn_credit_on=0x7f020086;
        public static final int info_btn_friend=0x7f020087;
        public static final int info_btn_friend_off=0x7f020088;
        public static final int info_btn_friend_on=0x7f020089;
        public static final int info_btn_help=0x7f02008a;
        public static final int info_btn_help_off=0x7f02008b;
        public static final int info_btn_help_on=0x7f02008c;
        public static final int info_btn_law=0x7f02008d;
        public static final int info_btn_law_off=0x7f02008e;
        public static final int info_btn_law_on=0x7f02008f;
        public static final int info_btn_privacy=0x7f020090;
        public static final int info_btn_privacy_off=0x7f020091;
        public static final int info_btn_privacy_on=0x7f020092;
        public static final int info_btn_site=0x7f020093;
        public static final int info_btn_site_off=0x7f020094;
        public static final int info_btn_site_on=0x7f020095;
        public static final int info_headline_bg=0x7f020096;
        public static final int info_icon=0x7f020097;
        public static final int info_subtitle_agreement=0x7f020098;
        public static final int info_subtitle_bg=0x7f020099;
        public static final int info_subtitle_credit=0x7f02009a;
        public static final int info_subtitle_law=0x7f02009b;
        public static final int info_subtitle_privacy=0x7f02009c;
        public static final int info_tenorin_logo=0x7f02009d;
        public static final int info_top_bar=0x7f02009e;
        public static final int login_bg=0x7f0200a0;
        public static final int market_arrow_bottom=0x7f0200a1;
        public static final int market_arrow_right=0x7f0200a2;
        public static final int market_btn_frame=0x7f0200a3;
        public static final int market_btn_frame_trans=0x7f0200a4;
        public static final int market_top_bar=0x7f0200a5;
        public static final int menu_arrow=0x7f0200a6;
        public static final int menu_list_item_selector=0x7f0200a7;
        public static final int more=0x7f0200b1;
        public static final int more_off=0x7f0200b2;
        public static final int more_on=0x7f0200b3;
        public static final int preset=0x7f0200b6;
        public static final int tbt_bar_sv_tenorin=0x7f0200e2;
        public static final int tbt_bg_img_bottom=0x7f0200e3;
        public static final int tbt_bg_img_middle=0x7f0200e4;
        public static final int tbt_bg_img_top=0x7f0200e5;
        public static final int tbt_dl=0x7f0200e6;
        public static final int tbt_dl_off=0x7f0200e7;
        public static final int tbt_dl_on=0x7f0200e8;
        public static final int tbt_hand=0x7f0200e9;
        public static final int tbt_hand_off=0x7f0200ea;
        public static final int tbt_hand_on=0x7f0200eb;
        public static final int tbt_howto=0x7f0200ec;
        public static final int tbt_howto_off=0x7f0200ed;
        public static final int tbt_howto_on=0x7f0200ee;
        public static final int tbt_market=0x7f0200ef;
        public static final int tbt_market_off=0x7f0200f0;
        public static final int tbt_market_on=0x7f0200f1;
        public static final int tbt_other=0x7f0200f2;
        public static final int tbt_other_off=0x7f0200f3;
        public static final int tbt_other_on=0x7f0200f4;
        public static final int tbt_yourinfo=0x7f0200f5;
        public static final int tbt_yourinfo_off=0x7f0200f6;
        public static final int tbt_yourinfo_on=0x7f0200f7;
        public static final int tenorin=0x7f0200f8;
        public static final int tenorin_header_bg_without_gradation=0x7f0200f9;
        public static final int tenorin_header_bg_without_gradation_repeat=0x7f0200fa;
        public static final int tenorin_logo=0x7f0200fb;
        public static final int thumbnail=0x7f0200fc;
        public static final int thumbnail_border=0x7f0200fd;
        public static final int top_bg=0x7f020105;
    }
    public static final class id {
        public static final int DEV1_GL_view=0x7f0d0087;
        public static final int TextView_tenorin_menuList=0x7f0d00c0;
        public static final int billing_panel_layout=0x7f0d0053;
        public static final int billing_webview=0x7f0d0054;
        public static final int buy_button=0x7f0d007d;
        public static final int close_explane_button=0x7f0d0081;
        public static final int content_id_textview=0x7f0d0076;
        public static final int content_name_textview=0x7f0d004d;
        public static final int cost_textview=0x7f0d007c;
        public static final int data_list=0x7f0d0051;
        public static final int datalist_remove=0x7f0d004b;
        public static final int description_textview=0x7f0d007f;
        public static final int dlgLayout=0x7f0d0023;
        public static final int download_button=0x7f0d007e;
        public static final int download_date_textview=0x7f0d004f;
        public static final int header=0x7f0d0044;
        public static final int home_button=0x7f0d0045;
        public static final int hybrid=0x7f0d0004;
        public static final int icon_imageview=0x7f0d004c;
        public static final int image1_imageview=0x7f0d0082;
        public static final int image2_imageview=0x7f0d0083;
        public static final int imageView1=0x7f0d0077;
        public static final int info_agreement_view=0x7f0d0064;
        public static final int info_credit_view=0x7f0d0063;
        public static final int info_friend_view=0x7f0d0062;
        public static final int info_help_view=0x7f0d0068;
        public static final int info_law_view=0x7f0d0066;
        public static final int info_privacy_view=0x7f0d0067;
        public static final int info_scroll_container=0x7f0d006a;
        public static final int info_site_view=0x7f0d0065;
        public static final int info_top_button=0x7f0d005f;
        public static final int login_id_textview=0x7f0d0047;
        public static final int logout_button=0x7f0d0048;
        public static final int main_layout=0x7f0d0049;
        public static final int main_panel_layout=0x7f0d004a;
        public static final int market_data_detail=0x7f0d0052;
        public static final int motion_textview=0x7f0d0079;
        public static final int music_textview=0x7f0d0078;
        public static final int none=0x7f0d0005;
        public static final int normal=0x7f0d0006;
        public static final int playview_panel=0x7f0d0085;
        public static final int preview_surface=0x7f0d0086;
        public static final int provider_textview=0x7f0d004e;
        public static final int satellite=0x7f0d0007;
        public static final int scrollView1=0x7f0d0075;
        public static final int set_data_button=0x7f0d0050;
        public static final int show_account=0x7f0d0046;
        public static final int show_list_info=0x7f0d0061;
        public static final int show_more_button=0x7f0d0080;
        public static final int site_title_textview=0x7f0d007b;
        public static final int site_url_textview=0x7f0d007a;
        public static final int spacor=0x7f0d0069;
        public static final int tenorin_menuList=0x7f0d00c1;
        public static final int terrain=0x7f0d0008;
        public static final int webview_page=0x7f0d0060;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f070000;
    }
    public static final class layout {
        public static final int approvaldialog=0x7f030004;
        public static final int datalist=0x7f030013;
        public static final int datalist_item=0x7f030014;
        public static final int datamarket=0x7f030015;
        public static final int how_to=0x7f030019;
        public static final int info_list=0x7f03001a;
        public static final int information=0x7f03001b;
        public static final int market_data_detail=0x7f03001e;
        public static final int market_data_item=0x7f03001f;
        public static final int playview_panel=0x7f030027;
        public static final int tenorin_menulist_item=0x7f030035;
        public static final int tenotin_launch=0x7f030036;
        public static final int webview=0x7f03003c;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int header_button_text=0x7f080096;
        public static final int header_line=0x7f080095;
        public static final int ksl_decode_error=0x7f08009b;
        public static final int ksl_device_io_error=0x7f0800a5;
        public static final int ksl_encoded_header_error=0x7f08009c;
        public static final int ksl_error_file_count=0x7f0800a1;
        public static final int ksl_error_file_handle=0x7f0800a0;
        public static final int ksl_fail_initialized=0x7f0800a2;
        public static final int ksl_header_error=0x7f08009e;
        public static final int ksl_interruption_by_signal=0x7f0800a6;
        public static final int ksl_jni_error=0x7f0800ab;
        public static final int ksl_less_storage=0x7f0800a8;
        public static final int ksl_memory_error=0x7f08009a;
        public static final int ksl_no_backend_storage=0x7f0800a3;
        public static final int ksl_no_permission=0x7f0800a4;
        public static final int ksl_not_initialized=0x7f080098;
        public static final int ksl_ok=0x7f080097;
        public static final int ksl_other_argument_error=0x7f0800a9;
        public static final int ksl_other_system_error=0x7f0800aa;
        public static final int ksl_too_large_file=0x7f0800a7;
        public static final int ksl_unknown_error=0x7f0800ac;
        public static final int ksl_user_info_error=0x7f08009d;
        public static final int ksl_user_info_error2=0x7f08009f;
        public static final int ksl_wrong_argument=0x7f080099;
        public static final int list_menu_arrow=0x7f080094;
        public static final int tenorin=0x7f08001f;
        public static final int tenorin_header_description=0x7f080093;
        public static final int text_2d=0x7f080036;
        public static final int text_3d=0x7f080035;
        public static final int text_account_deleted_error=0x7f08004b;
        public static final int text_account_select=0x7f080047;
        public static final int text_accounts_notice=0x7f080092;
        public static final int text_agreement=0x7f08003e;
        public static final int text_agreement_text=0x7f080091;
        public static final int text_app_info=0x7f08003a;
        public static final int text_approval=0x7f080090;
        public static final int text_authentication_error=0x7f08004a;
        public static final int text_auto_fitting=0x7f080032;
        public static final int text_buy=0x7f080054;
        public static final int text_buy_data=0x7f080067;
        public static final int text_cancel=0x7f080046;
        public static final int text_certification_error=0x7f080084;
        public static final int text_character=0x7f080056;
        public static final int text_close=0x7f080026;
        public static final int text_close_explane=0x7f080080;
        public static final int text_complete_buy_data=0x7f08006a;
        public static final int text_confirm_delete=0x7f08007c;
        public static final int text_confirm_overwrite=0x7f08006b;
        public static final int text_connect_server_error=0x7f080087;
        public static final int text_content_id=0x7f080057;
        public static final int text_content_name=0x7f080058;
        public static final int text_contents_default_name=0x7f08007a;
        public static final int text_cost_free=0x7f080064;
        public static final int text_cost_unit=0x7f080065;
        public static final int text_credit=0x7f08003b;
        public static final int text_crowded_server=0x7f080086;
        public static final int text_data=0x7f080060;
        public static final int text_data_deleting=0x7f08007d;
        public static final int text_date_format=0x7f080088;
        public static final int text_dead_connection=0x7f080083;
        public static final int text_delete=0x7f080063;
        public static final int text_different_id_error=0x7f08008d;
        public static final int text_download=0x7f080066;
        public static final int text_download_complete=0x7f080078;
        public static final int text_download_date=0x7f080059;
        public static final int text_download_failed=0x7f080074;
        public static final int text_download_now=0x7f080076;
        public static final int text_downloaded_data=0x7f080022;
        public static final int text_downloaded_data_list=0x7f080043;
        public static final int text_error_full_microsd=0x7f080073;
        public static final int text_error_no_microsd=0x7f080027;
        public static final int text_error_not_ready_sim=0x7f080028;
        public static final int text_error_removed_microsd=0x7f08002a;
        public static final int text_error_unsupported=0x7f080029;
        public static final int text_expiredCharacter=0x7f08006c;
        public static final int text_google_id_no_regist_error=0x7f080048;
        public static final int text_hash_tag=0x7f08008c;
        public static final int text_home=0x7f080045;
        public static final int text_how_to_use=0x7f080021;
        public static final int text_impossible_login=0x7f08006e;
        public static final int text_in_app_billing_not_support_error=0x7f080049;
        public static final int text_info=0x7f080024;
        public static final int text_info_date_format=0x7f080089;
        public static final int text_introduce_tenorin_app=0x7f080081;
        public static final int text_licensing=0x7f080071;
        public static final int text_limit_date=0x7f08005a;
        public static final int text_load_error=0x7f080077;
        public static final int text_load_error_expiration=0x7f08004e;
        public static final int text_load_error_failed=0x7f08004c;
        public static final int text_load_error_not_exist=0x7f08004d;
        public static final int text_load_error_invalid_contents=0x7f08004f;
        public static final int text_loading=0x7f080031;
        public static final int text_loading_url=0x7f080075;
        public static final int text_login_attempt=0x7f080044;
        public static final int text_logout=0x7f080040;
        public static final int text_low_memory=0x7f080052;
        public static final int text_maintenance_server=0x7f080085;
        public static final int text_market=0x7f080023;
        public static final int text_market_top=0x7f080055;
        public static final int text_market_muryo=0x7f08008b;
        public static final int text_message=0x7f08002f;
        public static final int text_message2=0x7f080030;
        public static final int text_motion=0x7f08005e;
        public static final int text_music=0x7f08005d;
        public static final int text_no=0x7f08002c;
        public static final int text_no_contents=0x7f08007e;
        public static final int text_no_service=0x7f080082;
        public static final int text_non_compliant=0x7f080072;
        public static final int text_not_approval=0x7f08008f;
        public static final int text_notification=0x7f080039;
        public static final int text_official_site=0x7f08003c;
        public static final int text_ok=0x7f08002d;
        public static final int text_palm_cognition=0x7f080020;
        public static final int text_password=0x7f08006d;
        public static final int text_play=0x7f080042;
        public static final int text_play_contents=0x7f08007b;
        public static final int text_prepare_service=0x7f08008a;
        public static final int text_presenter=0x7f080070;
        public static final int text_provider=0x7f08005c;
        public static final int text_release_date=0x7f08005b;
        public static final int text_save=0x7f080033;
        public static final int text_saved_image=0x7f080037;
        public static final int text_sekai_camera=0x7f080025;
        public static final int text_select_buy_data=0x7f080069;
        public static final int text_select_id_register=0x7f08008e;
        public static final int text_select_logout=0x7f08003f;
        public static final int text_set=0x7f080062;
        public static final int text_set_contents=0x7f080079;
        public static final int text_setting=0x7f080061;
        public static final int text_share=0x7f080034;
        public static final int text_share_image=0x7f080038;
        public static final int text_show_detail=0x7f080053;
        public static final int text_show_more=0x7f08007f;
        public static final int text_sold_description=0x7f080068;
        public static final int text_take_picture=0x7f08002e;
        public static final int text_tell_to_friend=0x7f08003d;
        public static final int text_to_datalist=0x7f080051;
        public static final int text_to_market=0x7f080050;
        public static final int text_unlogin=0x7f080041;
        public static final int text_url=0x7f08005f;
        public static final int text_version=0x7f08006f;
        public static final int text_yes=0x7f08002b;
        public static final int url_cm_transaction=0x7f0800af;
        public static final int url_credit=0x7f0800b0;
        public static final int url_help=0x7f0800b1;
        public static final int url_official_site=0x7f0800b3;
        public static final int url_payment_detail=0x7f0800b4;
        public static final int url_privacy_policy=0x7f0800b2;
        public static final int url_tutorial=0x7f0800ad;
        public static final int url_terms_of_service=0x7f0800ae;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int button_market_price=0x7f090024;
        public static final int text_auoneid=0x7f090019;
        public static final int text_content_id=0x7f09001b;
        public static final int text_content_name=0x7f09001a;
        public static final int text_detail_item=0x7f09001d;
        public static final int text_download=0x7f09001c;
        public static final int text_explane=0x7f09001f;
        public static final int text_info_large=0x7f090023;
        public static final int text_info_middle=0x7f090022;
        public static final int text_info_small=0x7f090021;
        public static final int text_link=0x7f090020;
        public static final int text_title=0x7f090017;
        public static final int text_title_small=0x7f090018;
        public static final int text_url=0x7f09001e;
    }
    public static final class styleable {
        public static final int[] MapAttrs={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
            0x7f010010
        };
        /**
          <p>Attributes of the MapAttrs styleable.
          <p>Includes the following attributes:</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #MapAttrs_ambientEnabled com.lanretix.ar.tenorin:ambientEnabled}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_cameraBearing com.lanretix.ar.tenorin:cameraBearing}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_cameraTargetLat com.lanretix.ar.tenorin:cameraTargetLat}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_cameraTargetLng com.lanretix.ar.tenorin:cameraTargetLng}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_cameraTilt com.lanretix.ar.tenorin:cameraTilt}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_cameraZoom com.lanretix.ar.tenorin:cameraZoom}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_liteMode com.lanretix.ar.tenorin:liteMode}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_mapType com.lanretix.ar.tenorin:mapType}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_uiCompass com.lanretix.ar.tenorin:uiCompass}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_uiMapToolbar com.lanretix.ar.tenorin:uiMapToolbar}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_uiRotateGestures com.lanretix.ar.tenorin:uiRotateGestures}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_uiScrollGestures com.lanretix.ar.tenorin:uiScrollGestures}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_uiTiltGestures com.lanretix.ar.tenorin:uiTiltGestures}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_uiZoomControls com.lanretix.ar.tenorin:uiZoomControls}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_uiZoomGestures com.lanretix.ar.tenorin:uiZoomGestures}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_useViewLifecycle com.lanretix.ar.tenorin:useViewLifecycle}</code></td><td></td></tr>
          <tr><td><code>{@link #MapAttrs_zOrderOnTop com.lanretix.ar.tenorin:zOrderOnTop}</code></td><td></td></tr>
          </table>
          @see #MapAttrs_ambientEnabled
          @see #MapAttrs_cameraBearing
          @see #MapAttrs_cameraTargetLat
          @see #MapAttrs_cameraTargetLng
          @see #MapAttrs_cameraTilt
          @see #MapAttrs_cameraZoom
          @see #MapAttrs_liteMode
          @see #MapAttrs_mapType
          @see #MapAttrs_uiCompass
          @see #MapAttrs_uiMapToolbar
          @see #MapAttrs_uiRotateGestures
          @see #MapAttrs_uiScrollGestures
          @see #MapAttrs_uiTiltGestures
          @see #MapAttrs_uiZoomControls
          @see #MapAttrs_uiZoomGestures
          @see #MapAttrs_useViewLifecycle
          @see #MapAttrs_zOrderOnTop
         */
        public static final int MapAttrs_ambientEnabled = 0x10;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#cameraBearing}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_cameraBearing = 1;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#cameraTargetLat}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_cameraTargetLat = 2;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#cameraTargetLng}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_cameraTargetLng = 3;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#cameraTilt}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_cameraTilt = 4;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#cameraZoom}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_cameraZoom = 5;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#liteMode}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_liteMode = 6;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#mapType}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_mapType = 0;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#uiCompass}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_uiCompass = 7;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#uiMapToolbar}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_uiMapToolbar = 15;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#uiRotateGestures}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_uiRotateGestures = 8;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#uiScrollGestures}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_uiScrollGestures = 9;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#uiTiltGestures}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_uiTiltGestures = 10;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#uiZoomControls}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_uiZoomControls = 11;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#uiZoomGestures}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_uiZoomGestures = 12;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#useViewLifecycle}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_useViewLifecycle = 13;
        /**
          <p>This symbol is the offset where the {@link com.lanretix.ar.tenorin.R.attr#zOrderOnTop}
          attribute's value can be found in the {@link #MapAttrs} array.

          @see #MapAttrs
        */
        public static final int MapAttrs_zOrderOnTop = 14;
    };
    public static final class xml {
        public static final int ecommerce_tracker=0x7f050000;
        public static final int global_tracker=0x7f050001;
    };
}
