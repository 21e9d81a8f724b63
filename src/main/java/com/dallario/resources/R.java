package com.dallario.resources;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int achievement_a_little_this_and_more_of_that = 2131623968;
        public static final int achievement_ancient_egypt = 2131623969;
        public static final int achievement_attack_grinder = 2131623970;
        public static final int achievement_going_bananas = 2131623971;
        public static final int achievement_how_do_you_like_them_apples = 2131623972;
        public static final int achievement_inca = 2131623973;
        public static final int achievement_its_dangerous_to_go_alone = 2131623974;
        public static final int achievement_just_getting_started = 2131623975;
        public static final int achievement_look_around = 2131623976;
        public static final int achievement_oriental = 2131623977;
        public static final int achievement_snowy_alps = 2131623978;
        public static final int achievement_stone_age = 2131623979;
        public static final int achievement_sunny_hawaii = 2131623980;
        public static final int achievement_team_player = 2131623981;
        public static final int achievement_thanks_a_million = 2131623982;
        public static final int achievement_treasure_hunter = 2131623983;
        public static final int achievement_troy = 2131623984;
        public static final int achievement_well_that_was_easy = 2131623985;
        public static final int app_id = 2131623987;
        public static final int event_attacks = 2131624034;
        public static final int event_builds = 2131624035;
        public static final int event_coins = 2131624036;
        public static final int event_raids = 2131624037;
        public static final int leaderboard_total_xp = 2131624046;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int lollipop_app_icon = 2131165325;
    }
}
