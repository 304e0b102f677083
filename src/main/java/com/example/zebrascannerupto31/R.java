package com.example.zebrascannerupto31;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name=0x80010000;
        public static final int app_version=app_name+1;

    }
}
