package id.obsatra.mobile;

public final class R
{
    private R()
    {
    }

    public static final class color
    {
        private color()
        {
        }

        public static int kasir_green = 0x7f020004;
        public static int kasir_green_dark = 0x7f020005;
        public static int white = 0x7f020008;
    }

    public static final class id
    {
        private id()
        {
        }

        public static int offlinePanel = 0x7f050037;
        public static int retryButton = 0x7f050038;
        public static int webView = 0x7f05004d;
    }

    public static final class layout
    {
        private layout()
        {
        }

        public static int activity_main = 0x7f070000;
    }

    public static final class mipmap
    {
        private mipmap()
        {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class string
    {
        private string()
        {
        }

        public static int app_name = 0x7f090001;
        public static int app_url = 0x7f090002;
        public static int trusted_host = 0x7f09000b;
    }

    public static final class style
    {
        private style()
        {
        }

        public static int Theme_ObsaTra = 0x7f0a0005;
    }

    public static final class xml
    {
        private xml()
        {
        }

        public static int network_security_config = 0x7f0c0000;
    }
}
