package com.sellevia.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034183;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165301;

    public static int ic_launcher_foreground = 2131165302;

    public static int ic_stat_sellevia = 2131165303;

    public static int ic_w_next = 2131165304;

    public static int ic_w_pause = 2131165305;

    public static int ic_w_play = 2131165306;

    public static int ic_w_prev = 2131165307;

    public static int splash = 2131165322;

    public static int widget_bg = 2131165326;

    public static int widget_play_bg = 2131165327;
  }

  public static final class id {
    private id() {}

    public static int w_art = 2131230932;

    public static int w_next = 2131230933;

    public static int w_play = 2131230934;

    public static int w_prev = 2131230935;

    public static int w_root = 2131230936;

    public static int w_sub = 2131230937;

    public static int w_title = 2131230938;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int widget_now_playing = 2131427384;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;

    public static int custom_url_scheme = 2131623991;

    public static int gcm_defaultSenderId = 2131623996;

    public static int google_api_key = 2131623997;

    public static int google_app_id = 2131623998;

    public static int google_crash_reporting_api_key = 2131623999;

    public static int google_storage_bucket = 2131624000;

    public static int package_name = 2131624003;

    public static int project_id = 2131624004;

    public static int title_activity_main = 2131624007;

    public static int widget_description = 2131624008;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689477;

    public static int AppTheme_NoActionBar = 2131689478;

    public static int AppTheme_NoActionBarLaunch = 2131689479;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131820544;

    public static int file_paths = 2131820545;

    public static int widget_now_playing_info = 2131820547;
  }
}
