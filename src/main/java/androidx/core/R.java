package androidx.core;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130903086;

    public static final int font = 2130903321;

    public static final int fontProviderAuthority = 2130903323;

    public static final int fontProviderCerts = 2130903324;

    public static final int fontProviderFetchStrategy = 2130903325;

    public static final int fontProviderFetchTimeout = 2130903326;

    public static final int fontProviderPackage = 2130903327;

    public static final int fontProviderQuery = 2130903328;

    public static final int fontStyle = 2130903329;

    public static final int fontVariationSettings = 2130903330;

    public static final int fontWeight = 2130903331;

    public static final int ttcIndex = 2130903672;

    public static final int lStar = 2130903673;

    public static final int nestedScrollViewStyle = 2130903674;

    public static final int fontProviderSystemFontFamily = 2130903675;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131034235;

    public static final int notification_icon_bg_color = 2131034236;

    public static final int ripple_material_light = 2131034248;

    public static final int secondary_text_default_material_light = 2131034250;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131099732;

    public static final int compat_button_inset_vertical_material = 2131099733;

    public static final int compat_button_padding_horizontal_material = 2131099734;

    public static final int compat_button_padding_vertical_material = 2131099735;

    public static final int compat_control_corner_material = 2131099736;

    public static final int compat_notification_large_icon_max_height = 2131099737;

    public static final int compat_notification_large_icon_max_width = 2131099738;

    public static final int notification_action_icon_size = 2131099849;

    public static final int notification_action_text_size = 2131099850;

    public static final int notification_big_circle_margin = 2131099851;

    public static final int notification_content_margin_start = 2131099852;

    public static final int notification_large_icon_height = 2131099853;

    public static final int notification_large_icon_width = 2131099854;

    public static final int notification_main_column_padding_top = 2131099855;

    public static final int notification_media_narrow_margin = 2131099856;

    public static final int notification_right_icon_size = 2131099857;

    public static final int notification_right_side_padding_top = 2131099858;

    public static final int notification_small_icon_background_padding = 2131099859;

    public static final int notification_small_icon_size_as_large = 2131099860;

    public static final int notification_subtext_size = 2131099861;

    public static final int notification_top_pad = 2131099862;

    public static final int notification_top_pad_large_text = 2131099863;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131165366;

    public static final int notification_bg = 2131165367;

    public static final int notification_bg_low = 2131165368;

    public static final int notification_bg_low_normal = 2131165369;

    public static final int notification_bg_low_pressed = 2131165370;

    public static final int notification_bg_normal = 2131165371;

    public static final int notification_bg_normal_pressed = 2131165372;

    public static final int notification_icon_background = 2131165373;

    public static final int notification_template_icon_bg = 2131165374;

    public static final int notification_template_icon_low_bg = 2131165375;

    public static final int notification_tile_bg = 2131165376;

    public static final int notify_panel_notification_icon_bg = 2131165377;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131230737;

    public static final int action_divider = 2131230739;

    public static final int action_image = 2131230740;

    public static final int action_text = 2131230747;

    public static final int actions = 2131230748;

    public static final int async = 2131230760;

    public static final int blocking = 2131230764;

    public static final int chronometer = 2131230803;

    public static final int forever = 2131230843;

    public static final int icon = 2131230853;

    public static final int icon_group = 2131230855;

    public static final int info = 2131230873;

    public static final int italic = 2131230875;

    public static final int line1 = 2131230881;

    public static final int line3 = 2131230882;

    public static final int normal = 2131230916;

    public static final int notification_background = 2131230917;

    public static final int notification_main_column = 2131230918;

    public static final int notification_main_column_container = 2131230919;

    public static final int right_icon = 2131230933;

    public static final int right_side = 2131230934;

    public static final int tag_transition_group = 2131230984;

    public static final int tag_unhandled_key_event_manager = 2131230985;

    public static final int tag_unhandled_key_listeners = 2131230986;

    public static final int text = 2131230987;

    public static final int text2 = 2131230988;

    public static final int time = 2131231033;

    public static final int title = 2131231034;

    public static final int accessibility_action_clickable_span = 2131231035;

    public static final int accessibility_custom_action_0 = 2131231036;

    public static final int accessibility_custom_action_1 = 2131231037;

    public static final int accessibility_custom_action_2 = 2131231038;

    public static final int accessibility_custom_action_3 = 2131231039;

    public static final int accessibility_custom_action_4 = 2131231040;

    public static final int accessibility_custom_action_5 = 2131231041;

    public static final int accessibility_custom_action_6 = 2131231042;

    public static final int accessibility_custom_action_7 = 2131231043;

    public static final int accessibility_custom_action_8 = 2131231044;

    public static final int accessibility_custom_action_9 = 2131231045;

    public static final int accessibility_custom_action_10 = 2131231046;

    public static final int accessibility_custom_action_11 = 2131231047;

    public static final int accessibility_custom_action_12 = 2131231048;

    public static final int accessibility_custom_action_13 = 2131231049;

    public static final int accessibility_custom_action_14 = 2131231050;

    public static final int accessibility_custom_action_15 = 2131231051;

    public static final int accessibility_custom_action_16 = 2131231052;

    public static final int accessibility_custom_action_17 = 2131231053;

    public static final int accessibility_custom_action_18 = 2131231054;

    public static final int accessibility_custom_action_19 = 2131231055;

    public static final int accessibility_custom_action_20 = 2131231056;

    public static final int accessibility_custom_action_21 = 2131231057;

    public static final int accessibility_custom_action_22 = 2131231058;

    public static final int accessibility_custom_action_23 = 2131231059;

    public static final int accessibility_custom_action_24 = 2131231060;

    public static final int accessibility_custom_action_25 = 2131231061;

    public static final int accessibility_custom_action_26 = 2131231062;

    public static final int accessibility_custom_action_27 = 2131231063;

    public static final int accessibility_custom_action_28 = 2131231064;

    public static final int accessibility_custom_action_29 = 2131231065;

    public static final int accessibility_custom_action_30 = 2131231066;

    public static final int accessibility_custom_action_31 = 2131231067;

    public static final int tag_accessibility_actions = 2131231068;

    public static final int tag_accessibility_clickable_spans = 2131231069;

    public static final int tag_accessibility_heading = 2131231070;

    public static final int tag_accessibility_pane_title = 2131231071;

    public static final int tag_on_apply_window_listener = 2131231072;

    public static final int tag_on_receive_content_listener = 2131231073;

    public static final int tag_on_receive_content_mime_types = 2131231074;

    public static final int tag_screen_reader_focusable = 2131231075;

    public static final int tag_state_description = 2131231076;

    public static final int tag_window_insets_animation_callback = 2131231077;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131296271;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131427409;

    public static final int notification_action_tombstone = 2131427410;

    public static final int notification_template_custom_big = 2131427417;

    public static final int notification_template_icon_group = 2131427418;

    public static final int notification_template_part_chronometer = 2131427422;

    public static final int notification_template_part_time = 2131427423;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131624193;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131689785;

    public static final int TextAppearance_Compat_Notification_Info = 2131689786;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131689788;

    public static final int TextAppearance_Compat_Notification_Time = 2131689791;

    public static final int TextAppearance_Compat_Notification_Title = 2131689793;

    public static final int Widget_Compat_NotificationActionContainer = 2131689961;

    public static final int Widget_Compat_NotificationActionText = 2131689962;

    private style() {}
  }

  public static final class styleable {
    public static final int[] ColorStateListItem = new int[] {
      16843173,
      16843551,
      2130903086,
      16844359,
      2130903673
    };

    public static final int ColorStateListItem_alpha = 2;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int[] FontFamily = new int[] {
      2130903323,
      2130903324,
      2130903325,
      2130903326,
      2130903327,
      2130903328,
      2130903675
    };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int[] FontFamilyFont = new int[] {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2130903321,
      2130903329,
      2130903330,
      2130903331,
      2130903672
    };

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] GradientColor = new int[] {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051
    };

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    public static final int[] GradientColorItem = new int[] {
      16843173,
      16844052
    };

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    public static final int ColorStateListItem_android_lStar = 3;

    public static final int ColorStateListItem_lStar = 4;

    public static final int FontFamily_fontProviderSystemFontFamily = 6;

    private styleable() {}
  }
}
