package com.evtatix.tv;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f050000;
    }

    public static final class id {
        private id() {}
        public static int rootBg       = 0x7f03000e;
        public static int topBar       = 0x7f030014;
        public static int accentBar    = 0x7f030000;
        public static int accentLine   = 0x7f030001;
        public static int panel        = 0x7f03000a;
        public static int headerBox    = 0x7f030007;
        public static int tvTitle      = 0x7f030021;
        public static int tvState      = 0x7f03001f;
        public static int tvHint       = 0x7f03001a;
        public static int contentBox   = 0x7f030005;
        public static int rankBox      = 0x7f03000c;
        public static int rankArea     = 0x7f03000b;
        public static int rankTabs     = 0x7f03000d;
        public static int scroll       = 0x7f030012;
        public static int rows         = 0x7f030010;
        public static int tvEmpty      = 0x7f030019;
        public static int tvClub       = 0x7f030016;
        public static int localClockBox = 0x7f030009;
        public static int tvLocalTime  = 0x7f03001b;
        public static int tvStatus     = 0x7f030020;
        public static int liveArea     = 0x7f030008;
        public static int tvSession    = 0x7f03001e;
        public static int tvNotice     = 0x7f03001d;
        public static int rowsBox      = 0x7f030011;
        public static int tvClock      = 0x7f030015;
        public static int tvCode       = 0x7f030017;
        public static int tvUrl        = 0x7f030022;
        public static int etUrl        = 0x7f030006;
        public static int tvDevice     = 0x7f030018;
        public static int tvMode       = 0x7f03001c;
        public static int btnConnect   = 0x7f030002;
        public static int rowManual    = 0x7f03000f;
        public static int btnRescan    = 0x7f030003;
        public static int btnSettings  = 0x7f030004;
        public static int settingsRoot = 0x7f030013;
    }

    public static final class layout {
        private layout() {}
        public static int activity_pair     = 0x7f040001;
        public static int activity_board    = 0x7f040000;
        public static int activity_settings = 0x7f040002;
    }

    public static final class color {
        private color() {}
        public static int page_bg       = 0x7f01000b;
        public static int panel_bg      = 0x7f01000c;
        public static int panel_line     = 0x7f01000d;
        public static int card_bg        = 0x7f010007;
        public static int card_bg2       = 0x7f010008;
        public static int accent         = 0x7f010000;
        public static int accent2        = 0x7f010001;
        public static int green          = 0x7f01000a;
        public static int red            = 0x7f01000e;
        public static int blue           = 0x7f010002;
        public static int yellow         = 0x7f010013;
        public static int gold           = 0x7f010009;
        public static int silver         = 0x7f01000f;
        public static int bronze         = 0x7f010003;
        public static int text_main      = 0x7f010011;
        public static int text_dim       = 0x7f010010;
        public static int text_muted     = 0x7f010012;
        public static int car_num_border = 0x7f010004;
        public static int car_num_start  = 0x7f010006;
        public static int car_num_end    = 0x7f010005;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_titlebar    = 0x7f020007;
        public static int bg_card        = 0x7f020001;
        public static int bg_rank_badge  = 0x7f020003;
        public static int bg_car_badge   = 0x7f020000;
        public static int bg_chip        = 0x7f020002;
        public static int bg_table_header = 0x7f020006;
        public static int bg_row_even    = 0x7f020004;
        public static int bg_row_odd     = 0x7f020005;
        public static int ic_launcher    = 0x7f020008;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f070000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme     = 0x7f060000;
        public static int PanelTheme   = 0x7f060002;
        public static int BoardHeaderCell = 0x7f060001;
    }
}
