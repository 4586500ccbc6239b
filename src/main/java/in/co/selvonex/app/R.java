package in.co.selvonex.app;

public final class R {
  private R() {}

  public static final class animator {
    public static int splash_scale_anim = 2130837538;

    private animator() {}
  }

  public static final class color {
    public static int black = 2131099681;

    public static int ic_launcher_background = 2131099766;

    public static int purple_200 = 2131100432;

    public static int purple_500 = 2131100433;

    public static int purple_700 = 2131100434;

    public static int teal_200 = 2131100447;

    public static int teal_700 = 2131100448;

    public static int white = 2131100464;

    private color() {}
  }

  public static final class drawable {
    public static int ic_animated_splash = 2131230960;

    public static int ic_brand_instagram = 2131230962;

    public static int ic_brand_telegram = 2131230963;

    public static int ic_brand_website = 2131230964;

    public static int ic_brand_youtube = 2131230965;

    public static int ic_launcher_background = 2131230975;

    public static int ic_launcher_foreground = 2131230976;

    public static int ic_splash_logo = 2131230988;

    public static int splash_vector_logo = 2131231073;

    private drawable() {}
  }

  public static final class id {
    public static int courseDrawerLayout = 2131361945;

    public static int courseSideDrawer = 2131361946;

    public static int drawerExamTitle = 2131361983;

    public static int drawerSubjectsRecyclerView = 2131361984;

    public static int workspaceLoader = 2131362411;

    public static int workspaceTabs = 2131362412;

    public static int workspaceToolbar = 2131362413;

    public static int workspaceViewPager = 2131362414;

    private id() {}
  }

  public static final class layout {
    public static int activity_course_workspace = 2131558428;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131886110;

    public static int default_web_client_id = 2131886148;

    public static int gcm_defaultSenderId = 2131886210;

    public static int google_api_key = 2131886211;

    public static int google_app_id = 2131886212;

    public static int google_crash_reporting_api_key = 2131886213;

    public static int google_storage_bucket = 2131886214;

    public static int project_id = 2131886323;

    private string() {}
  }

  public static final class style {
    public static int Theme_App_Starting = 2131952184;

    public static int Theme_SelvoNex = 2131952213;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132082688;

    public static int data_extraction_rules = 2132082689;

    public static int provider_paths = 2132082692;

    private xml() {}
  }
}
