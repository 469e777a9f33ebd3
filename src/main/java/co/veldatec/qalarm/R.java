package co.veldatec.qalarm;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2131034167;
    public static int qa_accent = 2131034190;
    public static int qs_bg = 2131034191;
    public static int qs_surface = 2131034192;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131165278;
    public static int ic_launcher_foreground = 2131165279;
    public static int ic_launcher_monochrome = 2131165280;
    public static int rn_edit_text_material = 2131165300;
  }

  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131296260;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131558429;
    public static int react_native_dev_server_ip = 2131558484;
    public static int ringing_channel_desc = 2131558485;
    public static int ringing_channel_name = 2131558486;
    public static int status_channel_desc = 2131558499;
    public static int status_channel_name = 2131558500;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131623943;
  }
}
