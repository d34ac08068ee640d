package ai.dorvatia.actionfeed;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int app_icon = 2131165184;

    private drawable() {
    }
  }

  public static final class string {
    public static int app_name = 2131427331;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131492864;

    private style() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 2131623936;

    public static int full_backup_content = 2131623937;

    public static int network_security_config = 2131623938;

    public static int update_file_paths = 2131623939;

    private xml() {
    }
  }
}
