package com.zenmerex.shared;

public final class R {
  private R() {}

  public static final class bool {
    public static int phone_assistant = 0x7f050003;

    private bool() {}
  }

  public static final class color {
    public static int ic_bg = 0x7f060036;
    public static int window_bg = 0x7f06005d;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_monochrome = 0x7f080067;
    public static int ic_stat_agent = 0x7f080068;

    private drawable() {}
  }

  public static final class font {
    public static int firasans_bold = 0x7f090000;
    public static int firasans_medium = 0x7f090001;
    public static int firasans_regular = 0x7f090002;
    public static int firasans_semibold = 0x7f090003;
    public static int inter_bold = 0x7f090004;
    public static int inter_medium = 0x7f090005;
    public static int inter_regular = 0x7f090006;
    public static int inter_semibold = 0x7f090007;
    public static int jetbrains_mono_bold = 0x7f090008;
    public static int jetbrains_mono_regular = 0x7f090009;
    public static int ptsans_bold = 0x7f09000a;
    public static int ptsans_regular = 0x7f09000b;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001e;

    private string() {}
  }

  public static final class style {
    public static int Theme_ZenmeRex = 0x7f11010e;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f130000;
    public static int file_paths = 0x7f130001;
    public static int recognition_service = 0x7f130002;
    public static int voice_interaction_service = 0x7f130003;

    private xml() {}
  }
}
