package com.example.myapplication5;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034839;
        public static int purple_500 = 2131034840;
        public static int purple_700 = 2131034841;
        public static int teal_200 = 2131034854;
        public static int teal_700 = 2131034855;
        public static int white = 2131034858;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;

        private drawable() {}
    }

    public static final class id {
        public static int btnConnect = 2131230818;
        public static int btnRandomRoom = 2131230819;
        public static int cardSettings = 2131230824;
        public static int cardStatus = 2131230825;
        public static int editLocalPort = 2131230895;
        public static int editPort = 2131230896;
        public static int editRemotePort = 2131230897;
        public static int editRoom = 2131230898;
        public static int editServer = 2131230899;
        public static int editUsername = 2131230900;
        public static int inputLayoutLocalPort = 2131230952;
        public static int inputLayoutPort = 2131230953;
        public static int inputLayoutRemotePort = 2131230954;
        public static int inputLayoutRoom = 2131230955;
        public static int inputLayoutServer = 2131230956;
        public static int inputLayoutUsername = 2131230957;
        public static int logsScrollView = 2131230974;
        public static int radioAuto = 2131231077;
        public static int radioClient = 2131231078;
        public static int radioGroupRole = 2131231079;
        public static int radioHost = 2131231080;
        public static int statusScrollView = 2131231160;
        public static int txtCurrentStatus = 2131231212;
        public static int txtLogs = 2131231213;
        public static int txtStatusTitle = 2131231214;
        public static int txtTitle = 2131231215;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication = 2131755624;
        public static int Theme_MyApplication5 = 2131755625;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;

        private xml() {}
    }
}
