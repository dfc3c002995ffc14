package ru.ixnorio.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int dialog_background = 0x7f010000;

    public static int dialog_background_dark = 0x7f010001;

    public static int ic_notification = 0x7f010002;

    public static int ic_ixnorio = 0x7f010003;

    public static int mountains = 0x7f010004;

    public static int ossetia_emblem = 0x7f010005;

    public static int ossetia_panorama = 0x7f010006;

    public static int router_studio = 0x7f010007;

    private drawable() {}
  }

  public static final class style {
    public static int IxnoRioDarkDialog = 0x7f020000;

    public static int IxnoRioDarkTheme = 0x7f020001;

    public static int IxnoRioDialog = 0x7f020002;

    public static int IxnoRioTheme = 0x7f020003;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f030000;

    public static int no_backup = 0x7f030001;

    private xml() {}
  }
}
