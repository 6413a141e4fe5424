package com.tutk.zxing;

public final class R {

    public static final class color {
        public static final int qrcode_color_possible_result_points=0x7f0c005b;
        public static final int qrcode_color_result_view=0x7f0c005c;
        public static final int qrcode_color_viewfinder_frame=0x7f0c005d;
        public static final int qrcode_color_viewfinder_laser=0x7f0c005e;
        public static final int qrcode_color_viewfinder_mask=0x7f0c005f;
        public static final int qrcode_color_white=0x7f0c0060;
    }
    public static final class id {
        public static final int qrcode_id_auto_focus=0x7f0d000d;
        public static final int qrcode_id_decode=0x7f0d000e;
        public static final int qrcode_id_decode_failed=0x7f0d000f;
        public static final int qrcode_id_decode_succeeded=0x7f0d0010;
        public static final int qrcode_id_encode_failed=0x7f0d0011;
        public static final int qrcode_id_encode_succeeded=0x7f0d0012;
        public static final int qrcode_id_launch_product_query=0x7f0d0013;
        public static final int qrcode_id_quit=0x7f0d0014;
        public static final int qrcode_id_restart_preview=0x7f0d0015;
        public static final int qrcode_id_return_scan_result=0x7f0d0016;
        public static final int qrcode_id_search_book_contents_failed=0x7f0d0017;
        public static final int qrcode_id_search_book_contents_succeeded=0x7f0d0018;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f0600cc;
    }
}
