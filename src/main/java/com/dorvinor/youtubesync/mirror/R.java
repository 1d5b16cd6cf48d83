package com.dorvinor.youtubesync.mirror;

@SuppressWarnings({"unused", "DanglingJavadoc"})
public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int car_notice_channel = 0x7f110062;
    public static int car_notice_signin_text = 0x7f110063;
    public static int car_notice_signin_title = 0x7f110064;
    public static int car_notice_start_text = 0x7f110065;
    public static int car_notice_start_title = 0x7f110066;
    public static int mirror_channel_desc = 0x7f1100ec;
    public static int mirror_channel_name = 0x7f1100ed;
    public static int mirror_notif_ready = 0x7f1100ee;
    public static int mirror_notif_stop = 0x7f1100ef;
    public static int mirror_notif_streaming = 0x7f1100f0;
    public static int mirror_signin_blocked_banner = 0x7f1100f1;
    public static int mirror_signin_blocked_toast = 0x7f1100f2;
    public static int mirror_signin_close = 0x7f1100f3;
    public static int mirror_signin_ok = 0x7f1100f4;
    public static int mirror_signin_title = 0x7f1100f5;
  }
}
