package com.norbelor.appcm;

public final class R {
    public static final class color {
        public static final int com_norbelor_appcm_dialog_button = 2131361805;
        public static final int com_norbelor_appcm_dialog_button_pressed = 2131361806;
    }
    public static final class drawable {
        public static final int com_norbelor_appcm_button_background = 2130837570;
        public static final int com_norbelor_appcm_button_close = 2130837571;
        public static final int com_norbelor_appcm_button_reload = 2130837572;
        public static final int com_norbelor_appcm_checkbox_volume = 2130837573;
        public static final int com_norbelor_appcm_ic_close = 2130837574;
        public static final int com_norbelor_appcm_ic_close_pressed = 2130837575;
        public static final int com_norbelor_appcm_ic_reload = 2130837576;
        public static final int com_norbelor_appcm_ic_reload_pressed = 2130837577;
        public static final int com_norbelor_appcm_ic_sound_off = 2130837578;
        public static final int com_norbelor_appcm_ic_sound_off_pressed = 2130837579;
        public static final int com_norbelor_appcm_ic_sound_on = 2130837580;
        public static final int com_norbelor_appcm_ic_sound_on_pressed = 2130837581;
        public static final int com_norbelor_appcm_popup_button_cancel = 2130837582;
        public static final int com_norbelor_appcm_popup_button_exit = 2130837583;
        public static final int com_norbelor_appcm_popup_finish_movie_background = 2130837584;
        public static final int com_norbelor_appcm_popup_movie_background = 2130837585;
        public static final int com_norbelor_appcm_popup_tab_background = 2130837586;
    }
    public static final class id {
        public static final int close = 2131558462;
        public static final int divider = 2131558463;
        public static final int exit = 2131558464;
        public static final int textView = 2131558461;
        public static final int wrap = 2131558460;
    }
    public static final class layout {
        public static final int com_norbelor_appcm_popup = 2130903055;
        public static final int com_norbelor_appcm_popup_finish = 2130903056;
        public static final int com_norbelor_appcm_related = 2130903057;
    }
    public static final class string {
        public static final int com_norbelor_appcm_btn_cancel = 2131230740;
        public static final int com_norbelor_appcm_btn_exit = 2131230739;
        public static final int com_norbelor_appcm_popup_title = 2131230738;
    }
}
