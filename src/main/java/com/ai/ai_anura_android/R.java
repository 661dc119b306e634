package com.ai.ai_anura_android;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int backButton = 2131230813;
        public static int main_layout = 2131231004;
        public static int measurement_view = 2131231033;
        public static int startPageBgGif = 2131231204;
    }

    public static final class layout {
        private layout() {}

        public static int activity_anura_measurement = 2131427356;
        public static int loading_dialog = 2131427384;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_back = 2131558401;
        public static int loading_result = 2131558407;
    }

    public static final class string {
        private string() {}

        public static int Analyzing_Data = 2131755008;
        public static int CAMERA_NOT_SUPPORTED_ERROR = 2131755009;
        public static int ERR_CONSTRAINT_BRIGHTNESS = 2131755010;
        public static int ERR_CONSTRAINT_DARKNESS = 2131755011;
        public static int ERR_CONSTRAINT_DISTANCE = 2131755012;
        public static int ERR_CONSTRAINT_FPS = 2131755013;
        public static int ERR_CONSTRAINT_GAZE = 2131755014;
        public static int ERR_CONSTRAINT_MOVEMENT = 2131755015;
        public static int ERR_CONSTRAINT_NO_NETWORK = 2131755016;
        public static int ERR_CONSTRAINT_POSITION = 2131755017;
        public static int ERR_CONSTRAINT_TOO_FAR = 2131755018;
        public static int ERR_MSG_ANALYZER_FAILED = 2131755019;
        public static int ERR_MSG_MEASUREMENT_FAILED = 2131755020;
        public static int ERR_MSG_SNR_SHORT = 2131755021;
        public static int ERR_SERVER_CONNECTION = 2131755022;
        public static int FACE_TRACKER_ERROR = 2131755023;
        public static int MEASUREMENT_CANCELED = 2131755024;
        public static int MEASURING_COUNTDOWN = 2131755025;
        public static int MEASURING_MSG_DEFAULT = 2131755026;
        public static int MEASURING_PERFECT = 2131755027;
        public static int WARNING_CONSTRAINT_BACKLIGHT = 2131755028;
        public static int WARNING_CONSTRAINT_BRIGHTNESS = 2131755029;
        public static int WARNING_CONSTRAINT_DARKNESS = 2131755030;
        public static int WARNING_CONSTRAINT_DISTANCE = 2131755031;
        public static int WARNING_CONSTRAINT_EXPOSURE = 2131755032;
        public static int WARNING_CONSTRAINT_FPS = 2131755033;
        public static int WARNING_CONSTRAINT_GAZE = 2131755034;
        public static int WARNING_CONSTRAINT_MOVEMENT = 2131755035;
        public static int WARNING_CONSTRAINT_POSITION = 2131755036;
        public static int WARNING_CONSTRAINT_TOO_CLOSE = 2131755037;
        public static int WARNING_CONSTRAINT_TOO_FAR = 2131755038;
        public static int WARNING_LOW_POWER_MODE = 2131755039;
        public static int WARNING_SERVER_CONNECTION = 2131755040;
        public static int dfx_id_version = 2131755109;
        public static int tips = 2131755255;
    }

    public static final class style {
        private style() {}

        public static int SplashTheme = 2131820989;
        public static int WindowAnimationStyle = 2131821700;
    }
}
