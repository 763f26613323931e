package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static int cardBackgroundColor = 2130968738;

    public static int cardCornerRadius = 2130968739;

    public static int cardElevation = 2130968740;

    public static int cardMaxElevation = 2130968742;

    public static int cardPreventCornerOverlap = 2130968743;

    public static int cardUseCompatPadding = 2130968744;

    public static int cardViewStyle = 2130968745;

    public static int contentPadding = 2130968904;

    public static int contentPaddingBottom = 2130968905;

    public static int contentPaddingLeft = 2130968907;

    public static int contentPaddingRight = 2130968908;

    public static int contentPaddingTop = 2130968910;

    private attr() {}
  }

  public static final class color {
    public static int cardview_dark_background = 2131099692;

    public static int cardview_light_background = 2131099693;

    public static int cardview_shadow_end_color = 2131099694;

    public static int cardview_shadow_start_color = 2131099695;

    private color() {}
  }

  public static final class dimen {
    public static int cardview_compat_inset_shadow = 2131165266;

    public static int cardview_default_elevation = 2131165267;

    public static int cardview_default_radius = 2131165268;

    private dimen() {}
  }

  public static final class style {
    public static int Base_CardView = 2131886096;

    public static int CardView = 2131886367;

    public static int CardView_Dark = 2131886368;

    public static int CardView_Light = 2131886369;

    private style() {}
  }

  public static final class styleable {
    public static int[] CardView;

    public static int CardView_android_minHeight;

    public static int CardView_android_minWidth;

    public static int CardView_cardBackgroundColor;

    public static int CardView_cardCornerRadius;

    public static int CardView_cardElevation;

    public static int CardView_cardMaxElevation;

    public static int CardView_cardPreventCornerOverlap;

    public static int CardView_cardUseCompatPadding;

    public static int CardView_contentPadding;

    public static int CardView_contentPaddingBottom;

    public static int CardView_contentPaddingLeft;

    public static int CardView_contentPaddingRight;

    public static int CardView_contentPaddingTop;

    static {
      CardView = new int[] {
        16843071, 16843072, 2130968738, 2130968739, 2130968740, 2130968742, 2130968743,
        2130968744, 2130968904, 2130968905, 2130968907, 2130968908, 2130968910
        };
      CardView_android_minHeight = 1;
      CardView_android_minWidth = 0;
      CardView_cardBackgroundColor = 2;
      CardView_cardCornerRadius = 3;
      CardView_cardElevation = 4;
      CardView_cardMaxElevation = 5;
      CardView_cardPreventCornerOverlap = 6;
      CardView_cardUseCompatPadding = 7;
      CardView_contentPadding = 8;
      CardView_contentPaddingBottom = 9;
      CardView_contentPaddingLeft = 10;
      CardView_contentPaddingRight = 11;
      CardView_contentPaddingTop = 12;
    }

    private styleable() {}
  }
}
