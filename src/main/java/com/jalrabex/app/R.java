package com.jalrabex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f020004;

    public static int window_background_dark=0x7f020009;

    public static int window_background_light=0x7f02000a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_car=0x7f040006;

    public static int ic_chat=0x7f040007;

    public static int ic_launcher_foreground=0x7f040008;

    public static int ic_launcher_monochrome=0x7f040009;

    public static int ic_my_location=0x7f04000a;

    public static int ic_route=0x7f04000b;

    public static int ic_settings=0x7f04000c;

    public static int ic_stat_baton=0x7f04000d;

    public static int ic_thumb_down=0x7f04000e;

    public static int ic_thumb_up=0x7f04000f;

    public static int ic_volume=0x7f040010;

    public static int ic_warning=0x7f040011;
  }

  public static final class font {
    private font() {}

    public static int oswald_medium=0x7f050000;

    public static int oswald_semibold=0x7f050001;

    public static int rubik_medium=0x7f050002;

    public static int rubik_regular=0x7f050003;

    public static int rubik_semibold=0x7f050004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f090000;

    public static int ic_launcher_round=0x7f090001;
  }

  public static final class raw {
    private raw() {}

    public static int beep=0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0b0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_AutoStop=0x7f0c000a;

    public static int Theme_AutoStop_Light=0x7f0c000b;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f0e0000;

    public static int network_security_config=0x7f0e0001;
  }
}
