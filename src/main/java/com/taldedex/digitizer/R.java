package com.taldedex.digitizer;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int mora_bg = 0x7f040040;
    public static int mora_card = 0x7f040041;
    public static int mora_gold = 0x7f040042;
    public static int mora_gold_soft = 0x7f040043;
    public static int mora_hair = 0x7f040044;
    public static int mora_ink = 0x7f040045;
    public static int mora_muted = 0x7f040046;
    public static int mora_on_gold = 0x7f040047;
    public static int mora_page = 0x7f040048;
    public static int mora_poly = 0x7f040049;
    public static int mora_poly_fill = 0x7f04004a;
    public static int mora_rail = 0x7f04004b;
    public static int mora_ring = 0x7f04004c;
    public static int mora_warn = 0x7f04004d;
    public static int mora_warn_soft = 0x7f04004e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f060064;
    public static int ic_launcher_foreground = 0x7f060065;
    public static int ic_launcher_monochrome = 0x7f060066;
    public static int ic_mora_1315_outline = 0x7f060067;
  }

  public static final class font {
    private font() {}

    public static int ibm_plex_sans_medium = 0x7f070000;
    public static int ibm_plex_sans_regular = 0x7f070001;
    public static int ibm_plex_sans_semibold = 0x7f070002;
    public static int jetbrains_mono_bold = 0x7f070003;
    public static int jetbrains_mono_medium = 0x7f070004;
    public static int jetbrains_mono_regular = 0x7f070005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001e;
    public static int brand_mark_desc = 0x7f0d001f;
  }

  public static final class style {
    private style() {}

    public static int Theme_LetziDigitizer = 0x7f0e010d;
    public static int Theme_PaceKeeper = 0x7f0e010e;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f100000;
    public static int file_paths = 0x7f100001;
  }
}
