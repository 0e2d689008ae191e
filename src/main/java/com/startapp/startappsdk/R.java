package com.startapp.startappsdk;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public final static int io_start_banner_description = 2131362626;

        public final static int io_start_banner_download = 2131362627;

        public final static int io_start_banner_photo = 2131362628;

        public final static int io_start_banner_rating = 2131362629;

        public final static int io_start_banner_title = 2131362630;

        public final static int io_start_fullscreen_info = 2131362631;

        public final static int io_start_fullscreen_main = 2131362632;

        public final static int io_start_list3d_close = 2131362633;

        public final static int io_start_list3d_description = 2131362634;

        public final static int io_start_list3d_download = 2131362635;

        public final static int io_start_list3d_photo = 2131362636;

        public final static int io_start_list3d_rating = 2131362637;

        public final static int io_start_list3d_title = 2131362638;

        public final static int io_start_navigation_bar = 2131362639;

        public final static int io_start_navigation_bar_back = 2131362640;

        public final static int io_start_navigation_bar_close = 2131362641;

        public final static int io_start_navigation_bar_external = 2131362642;

        public final static int io_start_navigation_bar_forward = 2131362643;

        public final static int io_start_navigation_bar_progress = 2131362644;

        public final static int io_start_navigation_bar_title = 2131362645;

        public final static int io_start_navigation_bar_title_url = 2131362646;

        public final static int io_start_video_main = 2131362647;

        public final static int io_start_video_view = 2131362648;
    }
}
