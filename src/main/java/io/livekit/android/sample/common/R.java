package io.livekit.android.sample.common;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent = 0x7f06002c;

    public static int colorPrimary = 0x7f06002d;

    public static int colorPrimaryDark = 0x7f06002e;

    public static int no_video_background = 0x7f060045;

    public static int no_video_participant = 0x7f060046;
  }

  public static final class drawable {
    private drawable() {}

    public static int account_cancel = 0x7f08004f;

    public static int account_cancel_outline = 0x7f080050;

    public static int banner_dark = 0x7f080051;

    public static int baseline_cast_24 = 0x7f080052;

    public static int baseline_cast_connected_24 = 0x7f080053;

    public static int baseline_chat_24 = 0x7f080054;

    public static int baseline_swap_horiz_24 = 0x7f080055;

    public static int dots_horizontal_circle_outline = 0x7f08005e;

    public static int ic_baseline_cancel_24 = 0x7f080062;

    public static int ic_logo_dark = 0x7f08006b;

    public static int outline_flip_camera_android_24 = 0x7f080079;

    public static int outline_mic_24 = 0x7f08007a;

    public static int outline_mic_off_24 = 0x7f08007b;

    public static int outline_videocam_24 = 0x7f08007c;

    public static int outline_videocam_off_24 = 0x7f08007d;

    public static int voice_wave_24 = 0x7f080083;

    public static int volume_up_48px = 0x7f080084;

    public static int wifi_strength_1 = 0x7f080085;

    public static int wifi_strength_2 = 0x7f080086;

    public static int wifi_strength_3 = 0x7f080087;

    public static int wifi_strength_4 = 0x7f080088;

    public static int wifi_strength_alert_outline = 0x7f080089;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f120001;
  }
}
