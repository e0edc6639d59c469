package com.mivevio.ifesolutions;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f050043;

    public static int splash_bg=0x7f050060;

    public static int widget_accent=0x7f050069;

    public static int widget_bg=0x7f05006a;

    public static int widget_bg_header=0x7f05006b;

    public static int widget_check_border=0x7f05006c;

    public static int widget_divider=0x7f05006d;

    public static int widget_priority_high=0x7f05006e;

    public static int widget_priority_low=0x7f05006f;

    public static int widget_priority_medium=0x7f050070;

    public static int widget_text=0x7f050071;

    public static int widget_text_dim=0x7f050072;
  }

  public static final class drawable {
    private drawable() {}

    public static int alarm_bg=0x7f07004f;

    public static int alarm_btn_circle=0x7f070050;

    public static int alarm_btn_pill=0x7f070051;

    public static int alarm_btn_small=0x7f070052;

    public static int alarm_slide_track=0x7f070053;

    public static int ic_launcher_background=0x7f070079;

    public static int ic_launcher_foreground=0x7f07007a;

    public static int ic_stat_icon=0x7f07007b;

    public static int ic_widget_check=0x7f07007d;

    public static int ic_widget_mic=0x7f07007e;

    public static int ic_widget_plus=0x7f07007f;

    public static int splash=0x7f07008e;

    public static int widget_bar_high=0x7f070092;

    public static int widget_bar_low=0x7f070093;

    public static int widget_bar_medium=0x7f070094;

    public static int widget_bg=0x7f070095;

    public static int widget_check_off=0x7f070096;

    public static int widget_check_on=0x7f070097;

    public static int widget_circle_btn=0x7f070098;

    public static int widget_header_bg=0x7f070099;
  }

  public static final class id {
    private id() {}

    public static int alarm_body=0x7f08003d;

    public static int alarm_date=0x7f08003e;

    public static int alarm_snooze=0x7f08003f;

    public static int alarm_snooze_minus=0x7f080040;

    public static int alarm_snooze_plus=0x7f080041;

    public static int alarm_time=0x7f080042;

    public static int alarm_title=0x7f080043;

    public static int dismiss_hint=0x7f08005f;

    public static int dismiss_thumb=0x7f080060;

    public static int dismiss_track=0x7f080061;

    public static int header_text=0x7f08006d;

    public static int item_bar=0x7f080078;

    public static int item_check=0x7f080079;

    public static int item_root=0x7f08007a;

    public static int item_time=0x7f08007b;

    public static int item_title=0x7f08007c;

    public static int w_add=0x7f0800d9;

    public static int w_day=0x7f0800da;

    public static int w_empty=0x7f0800db;

    public static int w_list=0x7f0800dc;

    public static int w_month=0x7f0800dd;

    public static int w_summary=0x7f0800de;

    public static int w_title=0x7f0800df;

    public static int w_voice=0x7f0800e0;

    public static int w_weekday=0x7f0800e1;
  }

  public static final class layout {
    private layout() {}

    public static int activity_alarm=0x7f0b001c;

    public static int activity_main=0x7f0b001d;

    public static int widget_item_header=0x7f0b002e;

    public static int widget_item_task=0x7f0b002f;

    public static int widget_today=0x7f0b0030;

    public static int widget_upcoming=0x7f0b0031;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_foreground=0x7f0c0001;

    public static int ic_launcher_round=0x7f0c0002;
  }

  public static final class raw {
    private raw() {}

    public static int mivevio_alert=0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0e001c;

    public static int custom_url_scheme=0x7f0e0036;

    public static int default_web_client_id=0x7f0e0037;

    public static int gcm_defaultSenderId=0x7f0e0039;

    public static int google_api_key=0x7f0e003a;

    public static int google_app_id=0x7f0e003b;

    public static int google_crash_reporting_api_key=0x7f0e003c;

    public static int google_storage_bucket=0x7f0e003d;

    public static int package_name=0x7f0e003f;

    public static int project_id=0x7f0e0040;

    public static int title_activity_main=0x7f0e0043;

    public static int widget_today_desc=0x7f0e0044;

    public static int widget_today_name=0x7f0e0045;

    public static int widget_upcoming_desc=0x7f0e0046;

    public static int widget_upcoming_name=0x7f0e0047;
  }

  public static final class style {
    private style() {}

    public static int AlarmTheme=0x7f0f0000;

    public static int AppTheme=0x7f0f0006;

    public static int AppTheme_NoActionBar=0x7f0f0007;

    public static int AppTheme_NoActionBarLaunch=0x7f0f0008;
  }

  public static final class xml {
    private xml() {}

    public static int config=0x7f110000;

    public static int file_paths=0x7f110001;

    public static int widget_today_info=0x7f110002;

    public static int widget_upcoming_info=0x7f110003;
  }
}
