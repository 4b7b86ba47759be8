package com.beltevik.sdk.viewer.ext.localfyuse;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int alpha = 2130968624;

    public static final int autoFitMode = 2130968642;

    public static final int colorOnSurface = 2130968788;

    public static final int colorSurface = 2130968797;

    public static final int enableDeterminateProgress = 2130968917;

    public static final int enableGesture = 2130968918;

    public static final int enableIndeterminateProgress = 2130968919;

    public static final int enableMeshAnimation = 2130968920;

    public static final int enableMotion = 2130968921;

    public static final int enableScrim = 2130968922;

    public static final int enforceAspectRatio = 2130968930;

    public static final int font = 2130968995;

    public static final int fontProviderAuthority = 2130969000;

    public static final int fontProviderCerts = 2130969001;

    public static final int fontProviderFetchStrategy = 2130969002;

    public static final int fontProviderFetchTimeout = 2130969003;

    public static final int fontProviderPackage = 2130969004;

    public static final int fontProviderQuery = 2130969005;

    public static final int fontStyle = 2130969007;

    public static final int fontVariationSettings = 2130969008;

    public static final int fontWeight = 2130969009;

    public static final int fyuseBackground = 2130969013;

    public static final int fyuseTint = 2130969014;

    public static final int rotateWithGravity = 2130969349;

    public static final int scrimAlpha = 2130969368;

    public static final int ttcIndex = 2130969580;
  }

  public static final class color {
    private color() {}

    public static final int androidx_core_ripple_material_light = 2131099675;

    public static final int androidx_core_secondary_text_default_material_light = 2131099676;

    public static final int fyuse_background_color = 2131099807;

    public static final int fyuse_tint_color = 2131099811;

    public static final int notification_action_color_filter = 2131099911;

    public static final int notification_icon_bg_color = 2131099912;
  }

  public static final class dimen {
    private dimen() {}

    public static final int alpha_emphasis_disabled = 2131165263;

    public static final int alpha_emphasis_high = 2131165266;

    public static final int alpha_emphasis_medium = 2131165267;

    public static final int compat_button_inset_horizontal_material = 2131165290;

    public static final int compat_button_inset_vertical_material = 2131165291;

    public static final int compat_button_padding_horizontal_material = 2131165292;

    public static final int compat_button_padding_vertical_material = 2131165293;

    public static final int compat_control_corner_material = 2131165294;

    public static final int compat_notification_large_icon_max_height = 2131165295;

    public static final int compat_notification_large_icon_max_width = 2131165296;

    public static final int notification_action_icon_size = 2131165643;

    public static final int notification_action_text_size = 2131165644;

    public static final int notification_big_circle_margin = 2131165645;

    public static final int notification_content_margin_start = 2131165646;

    public static final int notification_large_icon_height = 2131165647;

    public static final int notification_large_icon_width = 2131165648;

    public static final int notification_main_column_padding_top = 2131165649;

    public static final int notification_media_narrow_margin = 2131165650;

    public static final int notification_right_icon_size = 2131165651;

    public static final int notification_right_side_padding_top = 2131165652;

    public static final int notification_small_icon_background_padding = 2131165653;

    public static final int notification_small_icon_size_as_large = 2131165654;

    public static final int notification_subtext_size = 2131165655;

    public static final int notification_top_pad = 2131165656;

    public static final int notification_top_pad_large_text = 2131165657;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notification_action_background = 2131230996;

    public static final int notification_bg = 2131230997;

    public static final int notification_bg_low = 2131230998;

    public static final int notification_bg_low_normal = 2131230999;

    public static final int notification_bg_low_pressed = 2131231000;

    public static final int notification_bg_normal = 2131231001;

    public static final int notification_bg_normal_pressed = 2131231002;

    public static final int notification_icon_background = 2131231003;

    public static final int notification_template_icon_bg = 2131231004;

    public static final int notification_template_icon_low_bg = 2131231005;

    public static final int notification_tile_bg = 2131231006;

    public static final int notify_panel_notification_icon_bg = 2131231007;
  }

  public static final class id {
    private id() {}

    public static final int accessibility_action_clickable_span = 2131296271;

    public static final int accessibility_custom_action_0 = 2131296273;

    public static final int accessibility_custom_action_1 = 2131296274;

    public static final int accessibility_custom_action_10 = 2131296275;

    public static final int accessibility_custom_action_11 = 2131296276;

    public static final int accessibility_custom_action_12 = 2131296277;

    public static final int accessibility_custom_action_13 = 2131296278;

    public static final int accessibility_custom_action_14 = 2131296279;

    public static final int accessibility_custom_action_15 = 2131296280;

    public static final int accessibility_custom_action_16 = 2131296281;

    public static final int accessibility_custom_action_17 = 2131296282;

    public static final int accessibility_custom_action_18 = 2131296283;

    public static final int accessibility_custom_action_19 = 2131296284;

    public static final int accessibility_custom_action_2 = 2131296285;

    public static final int accessibility_custom_action_20 = 2131296286;

    public static final int accessibility_custom_action_21 = 2131296287;

    public static final int accessibility_custom_action_22 = 2131296288;

    public static final int accessibility_custom_action_23 = 2131296289;

    public static final int accessibility_custom_action_24 = 2131296290;

    public static final int accessibility_custom_action_25 = 2131296291;

    public static final int accessibility_custom_action_26 = 2131296292;

    public static final int accessibility_custom_action_27 = 2131296293;

    public static final int accessibility_custom_action_28 = 2131296294;

    public static final int accessibility_custom_action_29 = 2131296295;

    public static final int accessibility_custom_action_3 = 2131296296;

    public static final int accessibility_custom_action_30 = 2131296297;

    public static final int accessibility_custom_action_31 = 2131296298;

    public static final int accessibility_custom_action_4 = 2131296299;

    public static final int accessibility_custom_action_5 = 2131296300;

    public static final int accessibility_custom_action_6 = 2131296301;

    public static final int accessibility_custom_action_7 = 2131296302;

    public static final int accessibility_custom_action_8 = 2131296303;

    public static final int accessibility_custom_action_9 = 2131296304;

    public static final int action_container = 2131296325;

    public static final int action_divider = 2131296343;

    public static final int action_image = 2131296345;

    public static final int action_text = 2131296398;

    public static final int actions = 2131296407;

    public static final int async = 2131296426;

    public static final int blocking = 2131296438;

    public static final int chronometer = 2131296568;

    public static final int dialog_button = 2131296663;

    public static final int forever = 2131296722;

    public static final int fyuseViewIsAnimating = 2131296739;

    public static final int fyuseViewLoadingSpinner = 2131296740;

    public static final int fyuseViewMesh = 2131296741;

    public static final int fyuseViewPlaceholder = 2131296742;

    public static final int fyuseViewScrim = 2131296743;

    public static final int fyuseViewSimpleProgressBar = 2131296744;

    public static final int icon = 2131296780;

    public static final int icon_group = 2131296782;

    public static final int info = 2131296789;

    public static final int italic = 2131296798;

    public static final int line1 = 2131296814;

    public static final int line3 = 2131296815;

    public static final int none = 2131296902;

    public static final int normal = 2131296903;

    public static final int notification_background = 2131296904;

    public static final int notification_main_column = 2131296905;

    public static final int notification_main_column_container = 2131296906;

    public static final int right_icon = 2131296961;

    public static final int right_side = 2131296962;

    public static final int tag_accessibility_actions = 2131297050;

    public static final int tag_accessibility_clickable_spans = 2131297051;

    public static final int tag_accessibility_heading = 2131297052;

    public static final int tag_accessibility_pane_title = 2131297053;

    public static final int tag_screen_reader_focusable = 2131297054;

    public static final int tag_transition_group = 2131297055;

    public static final int tag_unhandled_key_event_manager = 2131297056;

    public static final int tag_unhandled_key_listeners = 2131297057;

    public static final int text = 2131297062;

    public static final int text2 = 2131297063;

    public static final int time = 2131297079;

    public static final int title = 2131297084;

    public static final int zoomToCrop = 2131297132;

    public static final int zoomToFit = 2131297133;
  }

  public static final class integer {
    private integer() {}

    public static final int status_bar_notification_info_maxnum = 2131361821;
  }

  public static final class layout {
    private layout() {}

    public static final int custom_dialog = 2131492952;

    public static final int notification_action = 2131493056;

    public static final int notification_action_tombstone = 2131493057;

    public static final int notification_template_custom_big = 2131493064;

    public static final int notification_template_icon_group = 2131493065;

    public static final int notification_template_part_chronometer = 2131493069;

    public static final int notification_template_part_time = 2131493070;
  }

  public static final class raw {
    private raw() {}

    public static final int default_delegate_vert = 2131820545;

    public static final int rgb_notween_delegate_frag = 2131820575;

    public static final int rgba_mix_frag = 2131820576;

    public static final int yuv420sp_mix_frag = 2131820578;

    public static final int yuv420sp_notween_delegate_frag = 2131820579;

    public static final int yuv420sp_tween_delegate_frag = 2131820580;
  }

  public static final class string {
    private string() {}

    public static final int status_bar_notification_info_overflow = 2131886785;
  }

  public static final class style {
    private style() {}

    public static final int TextAppearance_Compat_Notification = 2131952065;

    public static final int TextAppearance_Compat_Notification_Info = 2131952066;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131952068;

    public static final int TextAppearance_Compat_Notification_Time = 2131952071;

    public static final int TextAppearance_Compat_Notification_Title = 2131952073;

    public static final int Widget_Compat_NotificationActionContainer = 2131952333;

    public static final int Widget_Compat_NotificationActionText = 2131952334;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] AspectFrameLayout = {
      2130968930
    };

    public static final int AspectFrameLayout_enforceAspectRatio = 0;

    public static final int[] ColorStateListItem = {
      16843173, 16843551, 2130968624
    };

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_alpha = 2;

    public static final int[] FontFamily = {
      2130969000, 2130969001, 2130969002, 2130969003,
      2130969004, 2130969005
    };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143,
      16844144, 2130968995, 2130969007, 2130969008,
      2130969009, 2130969580
    };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int[] FyuseView = {
      2130968642, 2130968917, 2130968918, 2130968919,
      2130968921, 2130969013, 2130969014, 2130969349
    };

    public static final int FyuseView_autoFitMode = 0;

    public static final int FyuseView_enableDeterminateProgress = 1;

    public static final int FyuseView_enableGesture = 2;

    public static final int FyuseView_enableIndeterminateProgress = 3;

    public static final int FyuseView_enableMotion = 4;

    public static final int FyuseView_fyuseBackground = 5;

    public static final int FyuseView_fyuseTint = 6;

    public static final int FyuseView_rotateWithGravity = 7;

    public static final int[] GradientColor = {
      16843165, 16843166, 16843169, 16843170,
      16843171, 16843172, 16843265, 16843275,
      16844048, 16844049, 16844050, 16844051
    };

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_type = 2;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int[] GradientColorItem = {
      16843173, 16844052
    };

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    public static final int[] LocalFyuseView = {
      2130968920, 2130968922, 2130969368
    };

    public static final int LocalFyuseView_enableMeshAnimation = 0;

    public static final int LocalFyuseView_enableScrim = 1;

    public static final int LocalFyuseView_scrimAlpha = 2;
  }
}
