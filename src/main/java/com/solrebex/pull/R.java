package com.solrebex.pull;

public final class R {
    public static final class attr {
        public static final int adapterViewBackground = 0x7f010049;
        public static final int headerBackground = 0x7f01004a;
        public static final int headerTextColor = 0x7f01004b;
        public static final int mode = 0x7f01004c;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020105;
        public static final int loading_3x=0x7f020170;
        public static final int lv_backtotop=0x7f0201d4;
        public static final int progressbar_drawable=0x7f02023d;
        public static final int pulltorefresh_down_arrow=0x7f02023e;
        public static final int pulltorefresh_up_arrow=0x7f02023f;
    }
    public static final class id {
        public static final int gridview=0x7f0b0000;
        public static final int lv_backtotop=0x7f0b04dc;
        public static final int pull_refresh_expandable_list=0x7f0b04d5;
        public static final int pull_refresh_grid=0x7f0b0328;
        public static final int pull_refresh_list=0x7f0b04db;
        public static final int pull_refresh_scrollview=0x7f0b04dd;
        public static final int pull_refresh_webview=0x7f0b04de;
        public static final int pull_to_refresh_image=0x7f0b04d8;
        public static final int pull_to_refresh_progress=0x7f0b04d7;
        public static final int pull_to_refresh_text=0x7f0b04d6;
        public static final int sample_expandview=0x7f0b03dd;
        public static final int sample_girdview=0x7f0b03dc;
        public static final int sample_listview=0x7f0b03db;
        public static final int sample_scrollview=0x7f0b03df;
        public static final int sample_webview=0x7f0b03de;
        public static final int webview=0x7f0b0007;
        public static final int pullDownFromTop=0x7f0b0016;
        public static final int pullUpFromBottom=0x7f0b0019;
        public static final int both=0x7f0b0014;
    }
    public static final class layout {
        public static final int main=0x7f030103;
        public static final int pull_to_refresh_expandable_list=0x7f03016d;
        public static final int pull_to_refresh_grid=0x7f03016e;
        public static final int pull_to_refresh_header=0x7f03016f;
        public static final int pull_to_refresh_list=0x7f030172;
        public static final int pull_to_refresh_scrollview=0x7f030173;
        public static final int pull_to_refresh_webview=0x7f030174;
        public static final int text=0x7f0301ac;
    }
    public static final class string {
        public static final int pull_to_refresh_pull_label=0x7f060441;
        public static final int pull_to_refresh_refreshing_label=0x7f060442;
        public static final int pull_to_refresh_release_label=0x7f060443;
        public static final int app_name=0x7f06018e;
        public static final int hello=0x7f060276;
        public static final int pull_to_refresh_tap_label=0x7f060444;
    }
    public static final class styleable {
        /** Attributes that can be used with a PullToRefresh.
           @see #PullToRefresh_adapterViewBackground
           @see #PullToRefresh_headerBackground
           @see #PullToRefresh_headerTextColor
           @see #PullToRefresh_mode
         */
        public static final int[] PullToRefresh = {
            0x7f010036, 0x7f010037, 0x7f010038, 0x7f010039,
            0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d,
            0x7f01003e, 0x7f01003f, 0x7f010040, 0x7f010041,
            0x7f010042, 0x7f010043, 0x7f010044, 0x7f010045,
            0x7f010046, 0x7f010047, 0x7f010048, 0x7f010049,
            0x7f01004a, 0x7f01004b, 0x7f01004c
        };
        /**
          <p>This symbol is the offset where the {@link com.solrebex.pull.R.attr#adapterViewBackground}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_adapterViewBackground = 19;
        /**
          <p>This symbol is the offset where the {@link com.solrebex.pull.R.attr#headerBackground}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_headerBackground = 20;
        /**
          <p>This symbol is the offset where the {@link com.solrebex.pull.R.attr#headerTextColor}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_headerTextColor = 21;
        /**
          <p>This symbol is the offset where the {@link com.solrebex.pull.R.attr#mode}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_mode = 22;
    };
}
