package ai.dordevik.anurasdk;

public final class R {
    private R() {}

    public static final class attr {
        public static int adjustErrorIcon = 2130903082;
        public static int countdown = 2130903391;
        public static int dialTextFontSize = 2130903425;
        public static int dialTextPattern = 2130903426;
        public static int heartRate = 2130903598;
        public static int heightScale = 2130903600;
        public static int numberOfArches = 2130903926;
        public static int promptMsg = 2130903994;
        public static int rangeMaxText = 2130904003;
        public static int rangeMinText = 2130904004;
        public static int segmentHeight = 2130904038;
        public static int showAnuraIcon = 2130904060;
        public static int showCountdown = 2130904062;
        public static int showHeartRate = 2130904065;
        public static int showPercentageOnArches = 2130904068;
        public static int showPromptMsg = 2130904069;
        public static int showStars = 2130904071;
        public static int showTextOnArches = 2130904073;
        public static int showWhiteLabel = 2130904075;
        public static int whiteLabel = 2130904357;
        public static int widthScale = 2130904359;

        private attr() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int black_40 = 2131034146;
        public static int black_54 = 2131034147;
        public static int black_87 = 2131034148;
        public static int colorAccent = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int colorTransperent = 2131034166;
        public static int darker_gray = 2131034178;
        public static int green = 2131034226;
        public static int grey = 2131034227;
        public static int history_blue_color = 2131034230;
        public static int history_divide = 2131034231;
        public static int history_list_text_color = 2131034232;
        public static int history_text_normal = 2131034233;
        public static int history_text_selected = 2131034234;
        public static int light_grey = 2131034235;
        public static int light_grey2 = 2131034236;
        public static int nuraBlue = 2131034862;
        public static int nuraHeart = 2131034863;
        public static int nuraStar = 2131034864;
        public static int nura_dark = 2131034865;
        public static int red = 2131034875;
        public static int white = 2131034965;
        public static int yellow = 2131034966;

        private color() {}
    }

    public static final class drawable {
        public static int heart = 2131165342;
        public static int ic_error = 2131165354;
        public static int ic_heart_nura = 2131165355;
        public static int ic_star_border_black_24dp = 2131165365;
        public static int ic_star_green_24dp = 2131165366;
        public static int ic_star_half_black_24dp = 2131165367;
        public static int ic_star_red_24dp = 2131165368;
        public static int ic_star_yellow_24dp = 2131165369;
        public static int nura_icon = 2131165447;

        private drawable() {}
    }

    public static final class id {
        public static int camera_surfaceview = 2131230829;
        public static int camera_textureview = 2131230830;
        public static int container_optical_quality_meter = 2131230857;
        public static int gl_surfaceview = 2131230938;
        public static int heart_rate_container = 2131230946;
        public static int image_nura_icon = 2131230961;
        public static int image_star_1 = 2131230962;
        public static int image_star_2 = 2131230963;
        public static int image_star_3 = 2131230964;
        public static int image_star_4 = 2131230965;
        public static int image_star_5 = 2131230966;
        public static int label_countdown = 2131230982;
        public static int label_heart_rate = 2131230983;
        public static int label_measurement_prompt = 2131230984;
        public static int label_whitelabel = 2131230985;
        public static int list_optical_quality_meter = 2131230998;
        public static int measurement_layout = 2131231030;
        public static int measurement_opengl_view = 2131231031;
        public static int measurement_ui_view = 2131231032;
        public static int video_container = 2131231299;

        private id() {}
    }

    public static final class layout {
        public static int activity_anura_test = 2131427357;
        public static int activity_mock_glsurfaceview = 2131427359;
        public static int activity_mock_surfaceview = 2131427360;
        public static int activity_mock_textureview = 2131427361;
        public static int measurement_view = 2131427404;

        private layout() {}
    }

    public static final class string {
        public static int anura_icon_content_description = 2131755069;
        public static int blank_heart_rate = 2131755072;
        public static int image_star_1_content_description = 2131755129;
        public static int image_star_2_content_description = 2131755130;
        public static int image_star_3_content_description = 2131755131;
        public static int image_star_4_content_description = 2131755132;
        public static int image_star_5_content_description = 2131755133;
        public static int label_countdown_timer_content_description = 2131755135;
        public static int label_heart_rate_content_description = 2131755136;
        public static int label_measurement_messages_content_description = 2131755137;
        public static int list_optical_quality_meter_content_description = 2131755138;

        private string() {}
    }

    public static final class styleable {
        public static int[] MeasurementView = {2130903391, 2130903598, 2130903994, 2130904060, 2130904062, 2130904065,
                2130904069, 2130904071, 2130904075, 2130904357};
        public static int MeasurementView_countdown;
        public static int MeasurementView_heartRate = 1;
        public static int MeasurementView_promptMsg = 2;
        public static int MeasurementView_showAnuraIcon = 3;
        public static int MeasurementView_showCountdown = 4;
        public static int MeasurementView_showHeartRate = 5;
        public static int MeasurementView_showPromptMsg = 6;
        public static int MeasurementView_showStars = 7;
        public static int MeasurementView_showWhiteLabel = 8;
        public static int MeasurementView_whiteLabel = 9;
        public static int[] NuraSliderView = {2130904038};
        public static int NuraSliderView_segmentHeight;
        public static int[] ResultDialView = {2130903082, 2130903425, 2130903426, 2130903600, 2130903926, 2130904003,
                2130904004, 2130904068, 2130904073, 2130904359};
        public static int ResultDialView_adjustErrorIcon;
        public static int ResultDialView_dialTextFontSize = 1;
        public static int ResultDialView_dialTextPattern = 2;
        public static int ResultDialView_heightScale = 3;
        public static int ResultDialView_numberOfArches = 4;
        public static int ResultDialView_rangeMaxText = 5;
        public static int ResultDialView_rangeMinText = 6;
        public static int ResultDialView_showPercentageOnArches = 7;
        public static int ResultDialView_showTextOnArches = 8;
        public static int ResultDialView_widthScale = 9;

        private styleable() {}
    }
}
