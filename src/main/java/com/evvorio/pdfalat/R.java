package com.evvorio.pdfalat;

public final class R {
    private R() {}

    public static final class drawable {
        public static int evvorio_banner = 0x7f040013;
        public static int evvorio_app_icon = 0x7f040012;
        public static int ic_split           = 0x7f040011;
        public static int ic_merge           = 0x7f04000c;
        public static int ic_compress        = 0x7f040007;
        public static int ic_rotate          = 0x7f04000f;
        public static int ic_delete_pages    = 0x7f040008;
        public static int ic_reorder         = 0x7f04000e;
        public static int ic_pdf_images      = 0x7f04000d;
        public static int ic_images_pdf      = 0x7f04000b;
        public static int ic_card            = 0x7f040006;
        public static int ic_sign            = 0x7f040010;
        public static int ic_geo             = 0x7f040009;
        public static int ic_help            = 0x7f04000a;

        private drawable() {}
    }

    public static final class color {
        public static int evvorio_green = 0x7f020006;
        public static int evvorio_blue = 0x7f020005;
        public static int white = 0x7f02000b;
        public static int bg = 0x7f020002;
        public static int text = 0x7f02000a;
        public static int muted = 0x7f020007;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;

        private xml() {}
    }
}
