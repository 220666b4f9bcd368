package cn.com.broadlink.family;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131558551;

        private string() {
        }
    }
}
