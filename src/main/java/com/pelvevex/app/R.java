package com.pelvevex.app;

/**
 * Auto-generated resource IDs.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black          = 0x7f020002;
        public static int necro_bone     = 0x7f02000e;
        public static int necro_blood    = 0x7f02000b;
        public static int necro_carbon   = 0x7f02000f;
        public static int necro_yellow   = 0x7f020019;
        public static int necro_grave    = 0x7f020013;
        public static int necro_rust     = 0x7f020015;
        public static int necro_ash      = 0x7f020009;
        public static int necro_dust     = 0x7f020012;
        public static int necro_warning  = 0x7f020018;
        public static int necro_black    = 0x7f02000a;
        public static int necro_danger   = 0x7f020011;
        public static int necro_success  = 0x7f020017;
        public static int necro_blood_dark = 0x7f02000c;
        public static int necro_blood_light= 0x7f02000d;
        public static int necro_orange   = 0x7f020014;
        public static int necro_steel    = 0x7f020016;
        public static int necro_cyan     = 0x7f020010;
        public static int white          = 0x7f02001f;
        public static int transparent    = 0x7f02001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040040;
        public static int ic_launcher_foreground = 0x7f040041;
        // Decor
        public static int decor_pine_crooked   = 0x7f040015;
        public static int decor_grave_deco     = 0x7f040012;
        public static int decor_grave_round    = 0x7f040013;
        public static int decor_pine_fall      = 0x7f040016;
        public static int decor_grave_cross    = 0x7f040011;
        public static int decor_fence          = 0x7f04000f;
        public static int decor_lightpost      = 0x7f040014;
        public static int decor_coffin         = 0x7f04000e;
        public static int decor_fire_basket    = 0x7f040010;
        public static int decor_tree           = 0x7f040019;
        public static int decor_pumpkin        = 0x7f040017;
        public static int decor_pumpkin_carved = 0x7f040018;
        // Sprites
        public static int sprite_skeleton   = 0x7f040054;
        public static int sprite_zombie     = 0x7f040056;
        public static int sprite_ghost      = 0x7f040053;
        public static int sprite_vampire    = 0x7f040055;
        public static int sprite_citizen    = 0x7f040051;
        public static int sprite_citizen_keeper = 0x7f040052;
        // Bâtiments
        public static int bld_hq     = 0x7f040003;
        public static int bld_ferme  = 0x7f040002;
        public static int bld_scierie= 0x7f040006;
        public static int bld_carriere=0x7f040001;
        public static int bld_mine   = 0x7f040004;
        public static int bld_mur    = 0x7f040005;
        public static int bld_turret = 0x7f040007;
        // Sol
        public static int ground_grass = 0x7f04001a;
        public static int ground_path  = 0x7f04001b;
        public static int ground_road  = 0x7f04001c;
        // Boutons HUD
        public static int btn_kenney_grey   = 0x7f040009;
        public static int btn_kenney_green  = 0x7f040008;
        public static int btn_kenney_red    = 0x7f04000a;
        public static int btn_kenney_yellow = 0x7f04000b;
        public static int ic_skull_splash = 0x7f040042;
        // Icônes Kenney
        public static int ic_kenney_plus       = 0x7f040034;
        public static int ic_kenney_minus      = 0x7f040030;
        public static int ic_kenney_return     = 0x7f040037;
        public static int ic_kenney_home       = 0x7f040029;
        public static int ic_kenney_gear       = 0x7f040028;
        public static int ic_kenney_power      = 0x7f040035;
        public static int ic_kenney_stop       = 0x7f04003a;
        public static int ic_kenney_pause      = 0x7f040033;
        public static int ic_kenney_star       = 0x7f040039;
        public static int ic_kenney_trophy     = 0x7f04003d;
        public static int ic_kenney_medal1     = 0x7f04002c;
        public static int ic_kenney_medal2     = 0x7f04002d;
        public static int ic_kenney_musicon    = 0x7f040032;
        public static int ic_kenney_musicoff   = 0x7f040031;
        public static int ic_kenney_audioon    = 0x7f040024;
        public static int ic_kenney_audiooff   = 0x7f040023;
        public static int ic_kenney_save       = 0x7f040038;
        public static int ic_kenney_question   = 0x7f040036;
        public static int ic_kenney_exclamation= 0x7f040027;
        public static int ic_kenney_cross      = 0x7f040026;
        public static int ic_kenney_checkmark  = 0x7f040025;
        public static int ic_kenney_information= 0x7f04002a;
        public static int ic_kenney_warning    = 0x7f04003f;
        public static int ic_kenney_target     = 0x7f04003b;
        public static int ic_kenney_unlocked   = 0x7f04003e;
        public static int ic_kenney_locked     = 0x7f04002b;
        public static int ic_kenney_trashcan   = 0x7f04003c;
        public static int ic_kenney_menugrid   = 0x7f04002e;
        public static int ic_kenney_menulist   = 0x7f04002f;
    }

    public static final class string {
        private string() {}
        public static int app_name         = 0x7f090005;
        public static int app_tagline      = 0x7f090006;
        public static int auth_login       = 0x7f090007;
        public static int auth_register    = 0x7f09000b;
        public static int auth_username    = 0x7f09000f;
        public static int auth_password    = 0x7f090009;
        public static int auth_password_confirm = 0x7f09000a;
        public static int auth_switch_to_register = 0x7f09000e;
        public static int auth_switch_to_login    = 0x7f09000d;
        public static int auth_login_action       = 0x7f090008;
        public static int auth_register_action    = 0x7f09000c;
        public static int action_quit      = 0x7f090002;
        public static int action_cancel    = 0x7f090000;
        public static int action_retry     = 0x7f090003;
        public static int action_continue  = 0x7f090001;
        public static int error_network    = 0x7f09001c;
        public static int error_network_desc = 0x7f09001d;
        public static int error_unknown    = 0x7f09001e;
        public static int splash_loading   = 0x7f090066;
        public static int game_night       = 0x7f090023;
        public static int game_city        = 0x7f090022;
        public static int game_resources   = 0x7f090025;
        public static int game_buildings   = 0x7f090021;
        public static int game_replay      = 0x7f090024;
        public static int exit_title       = 0x7f090020;
        public static int exit_message     = 0x7f09001f;
    }

    public static final class style {
        private style() {}
        public static int Theme_Pelvevex        = 0x7f0a0011;
        public static int Theme_Pelvevex_Splash = 0x7f0a0012;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config  = 0x7f0c0002;
        public static int backup_rules             = 0x7f0c0000;
        public static int data_extraction_rules    = 0x7f0c0001;
    }
}
