package com.ws.face_diagnostic_android;

public final class R {
  private R() {}

  public static final class id {
    public static int fl_content = 2131230929;

    public static int iv_bg_image = 2131230977;

    private id() {}
  }

  public static final class layout {
    public static int activity_mediation_splash = 2131427358;

    private layout() {}
  }

  public static final class mipmap {
    public static int bg_start = 2131558400;

    private mipmap() {}
  }

  public static final class style {
    public static int SplashTheme = 2131820989;

    public static int WindowAnimationStyle = 2131821700;

    private style() {}
  }

  public static final class xml {
    public static int bd_file_paths = 2131951616;

    public static int file_paths = 2131951617;

    public static int gdt_file_path = 2131951619;

    private xml() {}
  }
}
