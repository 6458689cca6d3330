package it.velrofen.app;

/** Generated resource identifiers. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623966;
        public static int asset_statements = 2131623968;
        public static int scanner_long_label = 2131624016;
        public static int scanner_short_label = 2131624017;
        private string() {}
    }

    public static final class drawable {
        public static int velrofen_cacciatore_logo = 2131230855;
        public static int velrofen_round_icon = 2131230856;
        public static int ic_velrofen_back = 2131230846;
        public static int ic_velrofen_camera = 2131230847;
        public static int ic_velrofen_check = 2131230848;
        public static int ic_velrofen_crosshair = 2131230849;
        public static int ic_velrofen_delete = 2131230850;
        public static int ic_velrofen_gallery = 2131230851;
        public static int ic_velrofen_location = 2131230852;
        public static int ic_velrofen_replace = 2131230853;
        public static int ic_velrofen_scan = 2131230854;
        private drawable() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int network_security_config = 2131820547;
        public static int shortcuts = 2131820548;
        private xml() {}
    }

    public static final class style {
        public static int Theme_VelroFen = 2131689739;
        private style() {}
    }
}
