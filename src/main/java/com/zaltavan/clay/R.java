package com.zaltavan.clay;

public final class R {
    public static final class anim {
        public static final int timerbar=0x7f040000;
        public static final int up_in=0x7f040001;
        public static final int up_out=0x7f040002;
    }
    public static final class array {
        /**  Filter genders
         */
        public static final int filter_gender_list=0x7f060001;
        /**  Which player gets the first turn/play for a new game
         */
        public static final int first_turn_entries=0x7f060002;
        public static final int first_turn_values=0x7f060003;
        /**  Which player is "x" vs "o" for a new game
         */
        public static final int player_xo_entries=0x7f060004;
        public static final int player_xo_values=0x7f060005;
        /**  How difficult the computer opponent is
         */
        public static final int computer_difficulty_entries=0x7f060006;
        public static final int computer_difficulty_values=0x7f060007;
        /**  Genders
         */
        public static final int gender_list=0x7f060000;
    }
    public static final class attr {
        /** type of the EngagementBarItem
         */
        public static final int type=0x7f010000;
        public static final int background=0x7f010001;
        public static final int logo_main=0x7f010002;
        public static final int tile=0x7f010003;
        public static final int tile_x=0x7f010004;
        public static final int tile_o=0x7f010005;
        public static final int player_x=0x7f010006;
        public static final int player_o=0x7f010007;
        public static final int timer_container=0x7f010008;
        public static final int timer_fill=0x7f010009;
        public static final int menu_icon_computer=0x7f01000a;
        public static final int menu_icon_games=0x7f01000b;
        public static final int menu_icon_live=0x7f01000c;
        public static final int menu_icon_pass=0x7f01000d;
        public static final int menu_icon_theme=0x7f01000e;
        public static final int btn_menu=0x7f01000f;
        public static final int btn_menu_textColor=0x7f010010;
        public static final int game_player_name_color=0x7f010011;
        public static final int game_player_name_color_highlight=0x7f010012;
        public static final int game_turn_info_color=0x7f010013;
    }
    public static final class color {
        public static final int titleBackground=0x7f080001;
        public static final int titleShadow=0x7f080002;
        public static final int linkColorHighlightBackground=0x7f080000;
        public static final int of_transparent=0x7f080003;
    }
    public static final class drawable {
        /** Application icon
         */
        public static final int icon=0x7f02005e;
        public static final int splash_logo=0x7f02008a;
        public static final int logo_main=0x7f020061;
        public static final int background=0x7f020000;
        public static final int default_background=0x7f02002f;
        public static final int default_tile=0x7f02003c;
        public static final int default_tile_x=0x7f02003e;
        public static final int default_tile_o=0x7f02003d;
        public static final int default_logo_main=0x7f020034;
        public static final int default_player_x=0x7f02003b;
        public static final int default_player_o=0x7f02003a;
        public static final int tile=0x7f02009d;
        public static final int tile_x=0x7f02009f;
        public static final int tile_o=0x7f02009e;
        public static final int player_x=0x7f020084;
        public static final int player_o=0x7f020083;
        public static final int timer_container=0x7f0200a0;
        public static final int timer_fill=0x7f0200a1;
        public static final int default_menu_icon_computer=0x7f020035;
        public static final int default_menu_icon_games=0x7f020036;
        public static final int default_menu_icon_live=0x7f020037;
        public static final int default_menu_icon_pass=0x7f020038;
        public static final int default_menu_icon_theme=0x7f020039;
        public static final int default_btn_menu=0x7f020030;
        public static final int default_btn_menu_normal=0x7f020032;
        public static final int default_btn_menu_focused=0x7f020031;
        public static final int default_btn_menu_pressed=0x7f020033;
        public static final int game_icon_minesweeper=0x7f020055;
        public static final int game_icon_lineof4=0x7f020054;
        public static final int game_icon_toss_it=0x7f020057;
        public static final int game_icon_myb=0x7f020056;
        public static final int default_timer_container=0x7f02003f;
        public static final int default_timer_fill=0x7f020040;
        public static final int turn_indicator_left=0x7f0200a3;
        public static final int turn_indicator_right=0x7f0200a4;
        public static final int cosmic_background=0x7f02001c;
        public static final int cosmic_tile=0x7f020029;
        public static final int cosmic_tile_x=0x7f02002b;
        public static final int cosmic_tile_o=0x7f02002a;
        public static final int logo_game_interstitial=0x7f020060;
        public static final int cosmic_logo_main=0x7f020021;
        public static final int cosmic_player_x=0x7f020028;
        public static final int cosmic_player_o=0x7f020027;
        public static final int cosmic_menu_icon_computer=0x7f020022;
        public static final int cosmic_menu_icon_games=0x7f020023;
        public static final int cosmic_menu_icon_live=0x7f020024;
        public static final int cosmic_menu_icon_pass=0x7f020025;
        public static final int cosmic_menu_icon_theme=0x7f020026;
        public static final int cosmic_btn_menu=0x7f02001d;
        public static final int cosmic_btn_menu_normal=0x7f02001f;
        public static final int cosmic_btn_menu_pressed=0x7f020020;
        public static final int cosmic_btn_menu_focused=0x7f02001e;
        public static final int cosmic_timer_container=0x7f02002c;
        public static final int cosmic_timer_fill=0x7f02002d;
        public static final int techie_background=0x7f02008b;
        public static final int techie_tile=0x7f020098;
        public static final int techie_tile_x=0x7f02009a;
        public static final int techie_tile_o=0x7f020099;
        public static final int techie_logo_main=0x7f020090;
        public static final int techie_player_x=0x7f020097;
        public static final int techie_player_o=0x7f020096;
        public static final int techie_menu_icon_computer=0x7f020091;
        public static final int techie_menu_icon_games=0x7f020092;
        public static final int techie_menu_icon_live=0x7f020093;
        public static final int techie_menu_icon_pass=0x7f020094;
        public static final int techie_menu_icon_theme=0x7f020095;
        public static final int techie_btn_menu=0x7f02008c;
        public static final int techie_btn_menu_normal=0x7f02008e;
        public static final int techie_btn_menu_pressed=0x7f02008f;
        public static final int techie_btn_menu_focused=0x7f02008d;
        public static final int techie_timer_container=0x7f02009b;
        public static final int techie_timer_fill=0x7f02009c;
        public static final int doodle_background=0x7f020041;
        public static final int doodle_tile=0x7f02004e;
        public static final int doodle_tile_x=0x7f020050;
        public static final int doodle_tile_o=0x7f02004f;
        public static final int doodle_logo_main=0x7f020046;
        public static final int doodle_player_x=0x7f02004d;
        public static final int doodle_player_o=0x7f02004c;
        public static final int doodle_menu_icon_computer=0x7f020047;
        public static final int doodle_menu_icon_games=0x7f020048;
        public static final int doodle_menu_icon_live=0x7f020049;
        public static final int doodle_menu_icon_pass=0x7f02004a;
        public static final int doodle_menu_icon_theme=0x7f02004b;
        public static final int doodle_btn_menu=0x7f020042;
        public static final int doodle_btn_menu_normal=0x7f020044;
        public static final int doodle_btn_menu_pressed=0x7f020045;
        public static final int doodle_btn_menu_focused=0x7f020043;
        public static final int doodle_timer_container=0x7f020051;
        public static final int doodle_timer_fill=0x7f020052;
        public static final int counter=0x7f02002e;
        public static final int window_title_background=0x7f0200a6;
        public static final int upgrade_int_image=0x7f0200a5;
        public static final int interstitial_logo=0x7f02005f;
        public static final int menu_icon_computer=0x7f020064;
        public static final int menu_icon_games=0x7f020065;
        public static final int menu_icon_live=0x7f020066;
        public static final int menu_icon_pass=0x7f020067;
        public static final int menu_icon_theme=0x7f020068;
        public static final int menu_icon_upgrade=0x7f020069;
        public static final int logo_title_bar=0x7f020062;
        public static final int btn_menu_normal=0x7f02000e;
        public static final int btn_menu_focused=0x7f02000d;
        public static final int btn_menu_pressed=0x7f02000f;
        public static final int bar=0x7f020001;
        public static final int myb_logo_titlebar=0x7f02006a;
        public static final int facebook_icon=0x7f020053;
        public static final int selector_friend_requests=0x7f020087;
        public static final int btn_friend_active=0x7f020009;
        public static final int btn_friend_focus=0x7f02000b;
        public static final int btn_friend_disabled=0x7f02000a;
        public static final int btn_friend_press=0x7f02000c;
        public static final int selector_profile_views=0x7f020089;
        public static final int btn_view_active=0x7f020018;
        public static final int btn_view_focus=0x7f02001a;
        public static final int btn_view_disabled=0x7f020019;
        public static final int btn_view_press=0x7f02001b;
        public static final int selector_messages=0x7f020088;
        public static final int btn_msg_active=0x7f020010;
        public static final int btn_msg_focus=0x7f020012;
        public static final int btn_msg_disabled=0x7f020011;
        public static final int btn_msg_press=0x7f020013;
        public static final int selector_ask_me_questions=0x7f020086;
        public static final int btn_ask_active=0x7f020002;
        public static final int btn_ask_focus=0x7f020004;
        public static final int btn_ask_disabled=0x7f020003;
        public static final int btn_ask_press=0x7f020005;
        public static final int btn_upgrade=0x7f020014;
        public static final int btn_upgrade_normal=0x7f020016;
        public static final int btn_upgrade_focused=0x7f020015;
        public static final int btn_upgrade_pressed=0x7f020017;
        public static final int btn_facebook=0x7f020006;
        public static final int btn_fb_login=0x7f020007;
        public static final int btn_fb_login_pressed=0x7f020008;
        public static final int toast_frame=0x7f0200a2;
        public static final int ic_menu_openfeint=0x7f02005a;
        public static final int ic_menu_theme=0x7f02005c;
        public static final int ic_menu_upgrade=0x7f02005d;
        public static final int ic_menu_newgame=0x7f020059;
        public static final int ic_menu_options=0x7f02005b;
        public static final int ic_menu_games=0x7f020058;
        public static final int calvivio=0x7f020085;
        public static final int of_icon_dashboard_home=0x7f020071;
        public static final int of_icon_dashboard_exit=0x7f020070;
        public static final int of_icon_dashboard_settings=0x7f020072;
        public static final int of_icon_highscore_notification=0x7f020073;
        public static final int of_notification_bkg=0x7f020082;
        public static final int of_feint_points_white=0x7f02006f;
        public static final int of_achievement_icon_locked=0x7f02006c;
        public static final int of_achievement_icon_unlocked=0x7f02006d;
        public static final int of_achievement_icon_frame=0x7f02006b;
        public static final int of_achievement_notification_bkg=0x7f02006e;
        public static final int of_native_loader=0x7f020074;
        public static final int of_native_loader_progress=0x7f020075;
        public static final int of_native_loader_progress_01=0x7f020076;
        public static final int of_native_loader_progress_02=0x7f020077;
        public static final int of_native_loader_progress_03=0x7f020078;
        public static final int of_native_loader_progress_04=0x7f020079;
        public static final int of_native_loader_progress_05=0x7f02007a;
        public static final int of_native_loader_progress_06=0x7f02007b;
        public static final int of_native_loader_progress_07=0x7f02007c;
        public static final int of_native_loader_progress_08=0x7f02007d;
        public static final int of_native_loader_progress_09=0x7f02007e;
        public static final int of_native_loader_progress_10=0x7f02007f;
        public static final int of_native_loader_progress_11=0x7f020080;
        public static final int of_native_loader_progress_12=0x7f020081;
        public static final int logo_title_bar_pro=0x7f020063;
    }
    public static final class id {
        public static final int imageView2=0x7f070011;
        public static final int adview=0x7f070010;
        public static final int TopLeft=0x7f070019;
        public static final int TopCenter=0x7f07001a;
        public static final int TopRight=0x7f07001b;
        public static final int CenterLeft=0x7f07001c;
        public static final int CenterCenter=0x7f07001d;
        public static final int CenterRight=0x7f07001e;
        public static final int BottomLeft=0x7f07001f;
        public static final int BottomCenter=0x7f070020;
        public static final int BottomRight=0x7f070021;
        public static final int player_x_icon=0x7f070022;
        public static final int player_x_name=0x7f070023;
        public static final int player_x_age=0x7f070024;
        public static final int ivTurnIndicatorLeft=0x7f070025;
        public static final int ivTurnIndicatorRight=0x7f070026;
        public static final int player_o_name=0x7f070027;
        public static final int player_o_age=0x7f070028;
        public static final int player_o_icon=0x7f070029;
        public static final int ll_timer=0x7f07002a;
        public static final int timer_fill=0x7f07002b;
        public static final int turninfo=0x7f07002c;
        public static final int tvSkip01=0x7f07002d;
        public static final int tvUpgrade1=0x7f07002e;
        public static final int imageView1=0x7f07002f;
        public static final int lstMoreGames=0x7f070030;
        public static final int tvSkip02=0x7f070031;
        public static final int button2=0x7f070013;
        public static final int button1=0x7f070012;
        public static final int titleBar=0x7f07000f;
        public static final int button3=0x7f070014;
        public static final int engagement_bar=0x7f070018;
        public static final int appVersionView=0x7f070017;
        public static final int btn_upgrade=0x7f070016;
        public static final int btn_change_theme=0x7f070015;
        public static final int txt_prompt_download_zaltavan=0x7f070009;
        public static final int txt_prompt_download_zaltavan_login_disclaimer=0x7f07000a;
        public static final int spGender=0x7f070006;
        public static final int spAge=0x7f070007;
        public static final int spOpponentGender=0x7f070008;
        public static final int etName=0x7f070005;
        public static final int linearLayout1=0x7f070004;
        public static final int friend_requests=0x7f070000;
        public static final int messages=0x7f070001;
        public static final int profile_views=0x7f070003;
        public static final int ask_me_questions=0x7f070002;
        public static final int title_logo=0x7f070044;
        public static final int appProgress=0x7f070045;
        public static final int credentials=0x7f07000b;
        public static final int linearLayout2=0x7f07000e;
        public static final int email=0x7f07000c;
        public static final int password=0x7f07000d;
        public static final int settings=0x7f07004c;
        public static final int exit_feint=0x7f07004d;
        public static final int home=0x7f07004b;
        public static final int newgame=0x7f07004a;
        public static final int upgrade=0x7f070049;
        public static final int themes=0x7f070047;
        public static final int options=0x7f070046;
        public static final int nonUpgradedMenuItems=0x7f070048;
        public static final int ivImage=0x7f070032;
        public static final int tvTitle=0x7f070033;
        public static final int tvDescription=0x7f070034;
        public static final int progress=0x7f070035;
        public static final int webview=0x7f070036;
        public static final int engagement_header_text=0x7f070037;
        public static final int engagement_body_text=0x7f070038;
        public static final int register_facebook=0x7f070039;
        public static final int reg_first_name=0x7f07003a;
        public static final int reg_last_name=0x7f07003b;
        public static final int reg_email=0x7f07003c;
        public static final int reg_password=0x7f07003d;
        public static final int reg_gender=0x7f07003e;
        public static final int reg_age=0x7f07003f;
        public static final int terms_and_conditions=0x7f070040;
        public static final int btn_register=0x7f070041;
        public static final int btn_cancel=0x7f070042;
        public static final int tvUpgrade2=0x7f070043;
    }
    public static final class layout {
        public static final int download_zaltavan=0x7f030001;
        public static final int dialog_matchsettings=0x7f030000;
        public static final int main=0x7f030004;
        public static final int front=0x7f030003;
        public static final int window_title=0x7f03000d;
        public static final int transient_notification=0x7f03000b;
        public static final int upgrade_interstitial=0x7f03000c;
        public static final int more_games=0x7f030005;
        public static final int more_games_item=0x7f030006;
        public static final int engagement_bar=0x7f030002;
        public static final int of_webnav=0x7f030008;
        public static final int registration=0x7f030009;
        public static final int of_native_loader=0x7f030007;
        public static final int splash_interstitial=0x7f03000a;
    }
    public static final class menu {
        public static final int main=0x7f0c0001;
        public static final int of_dashboard=0x7f0c0002;
        public static final int front=0x7f0c0000;
    }
    public static final class plurals {
        public static final int registration_body_ask_me_questions=0x7f0a0000;
        public static final int registration_body_profile_views=0x7f0a0001;
        public static final int registration_body_friend_requests=0x7f0a0002;
        public static final int registration_body_messages=0x7f0a0003;
    }
    public static final class string {
        public static final int app_name=0x7f090029;
        public static final int hello=0x7f090028;
        public static final int clay_window_title_by=0x7f09000a;
        public static final int clay_this_application=0x7f090002;
        public static final int clay_please_wait=0x7f090008;
        public static final int clay_android_games=0x7f090009;
        public static final int clay_connectivity_required=0x7f090006;
        public static final int clay_connectivity_required_description=0x7f090007;
        public static final int clay_upgrade_required=0x7f090003;
        public static final int clay_upgrade_required_description=0x7f090004;
        public static final int clay_upgrade_application=0x7f090005;
        public static final int clay_upgrade_now=0x7f090001;
        public static final int registration_body_zero_anything=0x7f090000;
        public static final int clay_manual_registration_segue_text=0x7f090011;
        public static final int clay_register_facebook=0x7f090012;
        public static final int clay_register_manual=0x7f090013;
        public static final int clay_gender=0x7f090014;
        public static final int clay_age=0x7f090015;
        public static final int clay_registration_disclaimer=0x7f090010;
        public static final int clay_prompt_first_name=0x7f09000b;
        public static final int clay_prompt_last_name=0x7f09000c;
        public static final int clay_prompt_email=0x7f09000d;
        public static final int clay_prompt_password=0x7f09000e;
        public static final int clay_prompt_gender=0x7f09000f;
        public static final int clay_register=0x7f090016;
        public static final int clay_registering=0x7f090017;
        public static final int clay_registration_error_too_young=0x7f090018;
        public static final int clay_upgrade_prompt_download_zaltavan=0x7f090019;
        public static final int clay_upgrade_prompt_download_zaltavan_login_disclaimer=0x7f09001a;
        public static final int clay_step_2_of_2=0x7f09001b;
        public static final int clay_register_prompt_download_zaltavan=0x7f09001c;
        public static final int clay_register_prompt_download_zaltavan_login_disclaimer=0x7f09001d;
        public static final int clay_download_required=0x7f09001e;
        public static final int clay_btn_download_zaltavan=0x7f09001f;
        public static final int clay_btn_open_zaltavan=0x7f090020;
        public static final int clay_email_prefix=0x7f090021;
        public static final int clay_password_prefix=0x7f090022;
        public static final int clay_download_zaltavan=0x7f090023;
        public static final int clay_loading=0x7f090024;
        public static final int clay_routine_maintenance=0x7f090025;
        public static final int clay_unknown_error=0x7f090026;
        public static final int clay_facebook_communication_error=0x7f090027;
        public static final int dialog_title=0x7f090030;
        public static final int dialog_my_name_is=0x7f090031;
        public static final int dialog_i_am_a=0x7f090032;
        public static final int dialog_my_age_is=0x7f090033;
        public static final int dialog_i_want_to_play=0x7f090034;
        public static final int of_home=0x7f090035;
        public static final int of_settings=0x7f090037;
        public static final int of_exit_feint=0x7f090038;
        public static final int of_banned_dialog=0x7f090036;
        public static final int of_offline_notification=0x7f090039;
        public static final int of_offline_notification_line2=0x7f09003a;
        public static final int of_score_submitted_notification=0x7f09003b;
        public static final int cont=0x7f09003c;
        public static final int cancel=0x7f09003d;
        public static final int guy=0x7f09002b;
        public static final int girl=0x7f09002c;
        public static final int guys_and_girls=0x7f09002d;
        public static final int guys=0x7f09002e;
        public static final int girls=0x7f09002f;
        public static final int friends=0x7f090049;
        public static final int connect=0x7f09002a;
        public static final int robot_rock=0x7f090048;
        public static final int computer_difficulty_key=0x7f090041;
        public static final int round_count_key=0x7f090047;
        public static final int o_wins=0x7f090055;
        public static final int tic_tac_addict=0x7f090051;
        public static final int master=0x7f090052;
        public static final int place_taken=0x7f090053;
        public static final int x_wins=0x7f090054;
        public static final int trapped_you=0x7f090050;
        public static final int after_you_hard=0x7f09004c;
        public static final int after_you_medium=0x7f09004b;
        public static final int after_you_easy=0x7f09004a;
        public static final int three_easy=0x7f09004d;
        public static final int three_medium=0x7f09004e;
        public static final int three_hard=0x7f09004f;
        public static final int three_easy_key=0x7f090044;
        public static final int three_medium_key=0x7f090045;
        public static final int three_hard_key=0x7f090046;
        public static final int o_thinking=0x7f090059;
        public static final int x_thinking=0x7f090058;
        public static final int tie=0x7f090056;
        public static final int new_game=0x7f09005a;
        public static final int return_game=0x7f090057;
        public static final int openfeint=0x7f09005b;
        public static final int options=0x7f09005c;
        public static final int internet_connection_required=0x7f09005d;
        public static final int computer=0x7f09005e;
        public static final int game_options=0x7f09005f;
        public static final int first_turn=0x7f090060;
        public static final int first_turn_key=0x7f09003e;
        public static final int first_turn_summary=0x7f090061;
        public static final int x_player=0x7f090062;
        public static final int x_player_key=0x7f09003f;
        public static final int x_player_summary=0x7f090063;
        public static final int o_player=0x7f090064;
        public static final int o_player_key=0x7f090040;
        public static final int o_player_summary=0x7f090065;
        public static final int more_from_zaltavan=0x7f090068;
        public static final int computer_difficulty=0x7f090066;
        public static final int computer_difficulty_summary=0x7f090067;
        public static final int visit_calvivio_key=0x7f090043;
        public static final int more_apps_and_games=0x7f090069;
        public static final int visit_calvivio_summary=0x7f09006c;
        public static final int more_apps_and_games_key=0x7f090042;
        public static final int more_apps_and_games_summary=0x7f09006a;
        public static final int internet_more_apps=0x7f09006d;
        public static final int internet_calvivio=0x7f09006e;
        public static final int visit_calvivio=0x7f09006b;
        public static final int play_live=0x7f090071;
        public static final int no_opponent_found=0x7f090072;
        public static final int first_turn_category=0x7f090070;
        public static final int computer_difficulty_category=0x7f09006f;
        public static final int main_menu=0x7f090076;
        public static final int msg_no_opponent_found_expand=0x7f090073;
        public static final int msg_no_opponent_found_try_again=0x7f090074;
        public static final int expand_search=0x7f090075;
        public static final int msg_one_minute_timeout=0x7f090077;
        public static final int try_again=0x7f090078;
        public static final int msg_progressdialog_connect=0x7f090079;
        public static final int title_progressdialog_searching=0x7f09007a;
        public static final int msg_progressdialog_get_server_info=0x7f09007b;
        public static final int msg_progressdialog_searching_for_opponent=0x7f09007c;
        public static final int alert_could_not_reach_server=0x7f09007d;
        public static final int you=0x7f09007e;
        public static final int you_begin=0x7f09007f;
        public static final int begins=0x7f090080;
        public static final int msg_draw=0x7f090082;
        public static final int title_draw=0x7f090081;
        public static final int msg_won=0x7f090084;
        public static final int title_won=0x7f090083;
        public static final int msg_lost=0x7f090086;
        public static final int title_lost=0x7f090085;
        public static final int btn_playagain=0x7f090087;
        public static final int btn_back_to_menu=0x7f09008a;
        public static final int opponent_has_left=0x7f090088;
        public static final int btn_play_new_opponent=0x7f090089;
        public static final int want_to_play_new_opponent=0x7f09008b;
        public static final int cosmic=0x7f0900a4;
        public static final int doodle=0x7f0900a5;
        public static final int techie=0x7f0900a6;
        public static final int change_theme=0x7f09009d;
        public static final int menu_more_games=0x7f09009f;
        public static final int menu_upgrade=0x7f09009e;
        public static final int dialog_title_change_theme=0x7f0900a2;
        public static final int btn_change_theme=0x7f0900a0;
        public static final int btn_upgrade=0x7f0900a1;
        public static final int brushed_steel=0x7f0900a3;
        public static final int error_too_short_username=0x7f09009c;
        public static final int declined_to_play_again=0x7f090096;
        public static final int rematch_starts_you_begin=0x7f090097;
        public static final int rematch_starts_opp_begins=0x7f090098;
        public static final int quit=0x7f09009a;
        public static final int label_opponent_name_quit=0x7f09009b;
        public static final int sure_to_forfeit_game=0x7f090099;
        public static final int waiting_for=0x7f090095;
        public static final int its_your_turn=0x7f090091;
        public static final int its_x_turn=0x7f090092;
        public static final int player_o=0x7f090094;
        public static final int player_x=0x7f090093;
        public static final int could_not_connect_to_server=0x7f09008e;
        public static final int could_not_decode_response=0x7f09008f;
        public static final int opp_requested_a_rematch=0x7f09008c;
        public static final int opp_has_left_the_game=0x7f09008d;
        public static final int play_live_in_maintenance=0x7f090090;
        public static final int play_live_disabled_due_to_age=0x7f0900a9;
        public static final int upgrade_dialog_title=0x7f0900a7;
        public static final int upgrade_dialog_subtext=0x7f0900a8;
        public static final int skip=0x7f0900aa;
        public static final int free_forever=0x7f0900ac;
        public static final int upgrade_to_ttt_pro=0x7f0900ab;
        public static final int upgrade_free=0x7f0900ad;
    }
    public static final class style {
        public static final int zaltaVan_Dark=0x7f0b0009;
        /** Shadowed text
         */
        public static final int ShadyText=0x7f0b0000;
        /** The window title
         */
        public static final int WindowTitleBackground=0x7f0b0001;
        /** TextView in the window title
         */
        public static final int WindowTitleText=0x7f0b0002;
        /** Application title
         */
        public static final int ApplicationTitle=0x7f0b0003;
        /** Counter design
         */
        public static final int Counter=0x7f0b0004;
        /** Default text appearance for counters
         */
        public static final int TextAppearance_Counter=0x7f0b0005;
        /** Facebook Button design
         */
        public static final int Button_Facebook=0x7f0b0006;
        /** Default text appearance for facebook button
         */
        public static final int TextAppearance_Facebook=0x7f0b0007;
        /** Spinner With Headers
         */
        public static final int SpinnerHeader=0x7f0b0008;
        public static final int OFLoading=0x7f0b000a;
        /** Themes
         */
        public static final int Theme_Default=0x7f0b000b;
        public static final int Theme_Cosmic=0x7f0b000c;
        public static final int Theme_Doodle=0x7f0b000d;
        public static final int Theme_Techie=0x7f0b000e;
    }
    public static final class styleable {
        /** Attributes that can be used with an EngagementBarItem.
            @see #com_zaltavan_flock_view_EngagementBarItem_type
         */
        public static final int[] com_zaltavan_flock_view_EngagementBarItem = {
            0x7f010000
        };
        /** type of the EngagementBarItem
         */
        public static final int com_zaltavan_flock_view_EngagementBarItem_type = 0;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
        public static final int preferences_internal=0x7f050001;
    }
}
