package app.valtezo.vpn;

public final class R {
  private R() {}

  public static final class color {
    public static int valtezo_icon_background = 0x7f010000;
    private color() {}
  }

  public static final class drawable {
    public static int ic_valtezo = 0x7f020000;
    public static int ic_valtezo_adaptive = 0x7f020001;
    public static int ic_valtezo_notification = 0x7f020002;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;
    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f040000;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f050000;
    private xml() {}
  }
}
