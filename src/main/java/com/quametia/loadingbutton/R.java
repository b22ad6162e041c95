package com.quametia.loadingbutton;

public final class R {
    private R() {}

    public static final class anim {
        public static final int fade_out = 2130772003;
        public static final int slide_in_left = 2130772011;
        public static final int slide_in_right = 2130772012;

        private anim() {}
    }

    public static final class attr {
        public static final int pbLoadingText = 2130969339;
        public static final int pbProgressColor = 2130969340;
        public static final int pbText = 2130969341;
        public static final int pbTextColor = 2130969342;
        public static final int pbTextSize = 2130969343;

        private attr() {}
    }

    public static final class dimen {
        public static final int text_default_size = 2131165579;

        private dimen() {}
    }

    public static final class id {
        public static final int pb_progress = 2131296687;
        public static final int pb_text = 2131296688;

        private id() {}
    }

    public static final class layout {
        public static final int view_loading_button = 2131493043;

        private layout() {}
    }

    public static final class string {
        public static final int default_loading = 2131755069;

        private string() {}
    }

    public static final class styleable {
        public static final int[] LoadingButton = {2130969339, 2130969340, 2130969341, 2130969342, 2130969343};
        public static final int LoadingButton_pbLoadingText = 0;
        public static final int LoadingButton_pbProgressColor = 1;
        public static final int LoadingButton_pbText = 2;
        public static final int LoadingButton_pbTextColor = 3;
        public static final int LoadingButton_pbTextSize = 4;

        private styleable() {}
    }
}
