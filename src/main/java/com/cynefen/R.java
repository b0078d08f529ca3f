package com.cynefen;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int a11y_back_desc = 0x7f090000;

    public static int app_name = 0x7f090002;

    public static int chan_overlay = 0x7f09000a;

    public static int chan_vehicle = 0x7f09000b;

    public static int opt_adas_silence = 0x7f09004e;

    public static int opt_aeb = 0x7f09004f;

    public static int opt_avas = 0x7f090050;

    public static int opt_dms_silence = 0x7f090051;

    public static int opt_edge_swipe = 0x7f090052;

    public static int opt_floating_button = 0x7f090053;

    public static int opt_speed_warning = 0x7f090054;

    public static int overlay_notif = 0x7f090055;

    public static int section_adas = 0x7f090058;

    public static int section_launcher = 0x7f090059;
  }

  public static final class style {
    private style() {}

    public static int Theme_CheryTasteGood = 0x7f0a000a;
  }

  public static final class xml {
    private xml() {}

    public static int back_accessibility_config = 0x7f0c0000;
  }
}
