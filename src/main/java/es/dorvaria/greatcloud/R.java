package es.dorvaria.greatcloud;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 2131099682;

    public static int brand_accent = 2131099683;

    public static int brand_bg = 2131099684;

    public static int brand_dark = 2131099685;

    public static int brand_primary = 2131099686;

    public static int white = 2131099793;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230927;

    public static int logo = 2131230928;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131820572;

    public static int widget_description = 2131820726;

    public static int widget_label = 2131820727;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_GreatCloud = 2131886420;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;

    public static int file_paths = 2132017154;

    public static int network_security_config = 2132017155;

    public static int recent_photos_widget_info = 2132017156;

    private xml() {
    }
  }
}
