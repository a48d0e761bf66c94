package com.callalin.devcat.marvelbattlelines.resources;

public final class R
{
    private R()
    {
    }

    public static final class xml
    {
        public static final int network_security_config=0x7f0e0000;

        private xml()
        {
        }
    }

    public static final class string
    {
        public static final int app_name=0x7f0b001f;
        public static final int default_web_client_id=0x7f0b004c;
        public static final int facebook_app_id=0x7f0b004e;
        public static final int firebase_database_url=0x7f0b0050;
        public static final int gcm_defaultSenderId=0x7f0b0052;
        public static final int google_api_key=0x7f0b0053;
        public static final int google_app_id=0x7f0b0054;
        public static final int google_storage_bucket=0x7f0b0055;
        public static final int gplus_app_id=0x7f0b0056;
        public static final int notification_channel_complete_name=0x7f0b005a;
        public static final int notification_channel_name=0x7f0b005b;
        public static final int notification_content_name=0x7f0b005c;
        public static final int string_download_complete=0x7f0b01c2;
        public static final int string_download_failed=0x7f0b01c3;
        public static final int string_downloading=0x7f0b01c4;

        private string()
        {
        }
    }

    public static final class mipmap
    {
        public static final int app_icon=0x7f0a0000;
        public static final int app_icon_background=0x7f0a0001;
        public static final int app_icon_foreground=0x7f0a0002;

        private mipmap()
        {
        }
    }

    public static final class drawable
    {
        public static final int battlelines_noti=0x7f060062;

        private drawable()
        {
        }
    }
}
