package studio.selderia.pause;

public final class R {
    private R() {}

    public static final class color {
        public static int accent            = 0x7f020000;
        public static int canvas            = 0x7f020001;
        public static int surface           = 0x7f020010;
        public static int feature           = 0x7f020003;
        public static int primary_action    = 0x7f02000a;
        public static int highlight         = 0x7f020005;
        public static int feature_inset     = 0x7f020004;
        public static int on_highlight      = 0x7f020009;
        public static int ink               = 0x7f020007;
        public static int secondary_ink     = 0x7f02000e;
        public static int contour           = 0x7f020002;
        public static int track             = 0x7f020011;
        public static int ripple            = 0x7f02000c;
        public static int icon_background   = 0x7f020006;
        public static int notice_surface    = 0x7f020008;
        public static int ring              = 0x7f02000b;
        public static int secondary_button  = 0x7f02000d;
        public static int segment_track     = 0x7f02000f;

        private color() {}
    }

    public static final class string {
        public static int purpose = 0x7f060000;

        private string() {}
    }

    public static final class style {
        public static int PlatformTheme          = 0x7f070003;
        public static int BaseTheme              = 0x7f070001;
        public static int AppTheme               = 0x7f070000;
        public static int InterruptionTheme      = 0x7f070002;

        private style() {}
    }

    public static final class drawable {
        public static int ic_reminder = 0x7f030000;
        public static int widget_bg   = 0x7f030003;
        public static int leaf        = 0x7f030002;
        public static int icon        = 0x7f030001;

        private drawable() {}
    }

    public static final class id {
        public static int widget_left  = 0x7f040000;
        public static int widget_usage = 0x7f040002;
        public static int widget_open  = 0x7f040001;

        private id() {}
    }

    public static final class layout {
        public static int today_widget = 0x7f050000;

        private layout() {}
    }

    public static final class xml {
        public static int today_widget = 0x7f080001;
        public static int service      = 0x7f080000;

        private xml() {}
    }

    public static final class bool {
        public static int light_system_bars = 0x7f010000;

        private bool() {}
    }
}
