package com.example.demo_cloud_tagview;

public final class R {

    public static final class attr {
        public static final int lineMargin = 2130771968;
        public static final int tagMargin = 2130771969;
        public static final int textPaddingBottom = 2130771973;
        public static final int textPaddingLeft = 2130771970;
        public static final int textPaddingRight = 2130771971;
        public static final int textPaddingTop = 2130771972;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837566;
        public static final int search_item_bg = 2130837650;
        public static final int shape_tagview = 2130837655;
    }

    public static final class id {
        public static final int tagview = 2131165429;
        public static final int tv_tag_item_contain = 2131165508;
        public static final int tv_tag_item_delete = 2131165509;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int item_tagview = 2130903122;
    }

    public static final class string {
        public static final int action_settings = 2131099650;
        public static final int app_name = 2131099648;
        public static final int hello_world = 2131099649;
    }

    public static final class styleable {
        public static final int[] TagView = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973};
        public static final int TagView_lineMargin = 0;
        public static final int TagView_tagMargin = 1;
        public static final int TagView_textPaddingLeft = 2;
        public static final int TagView_textPaddingRight = 3;
        public static final int TagView_textPaddingTop = 4;
        public static final int TagView_textPaddingBottom = 5;
    }
}
