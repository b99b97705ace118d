package com.talviria.wxw.gp.resources;

public final class R {
    private R() {}

    public static final class string {
        public static final int server_client_id = 0x7f1200df;

        private string() {}
    }

    public static final class integer {
        public static final int com_vk_sdk_AppId = 0x7f0b0005;

        private integer() {}
    }

    public static final class xml {
        public static final int warrior_sdk_params = 0x7f150003;

        private xml() {}
    }
}
