/*
 * Named int constants for drawable entries, gathered in one final class with no methods or
 * instance state. Each field is a static final int set from a literal, so it is a compile-time
 * constant: code that reads it has the number copied into its own class file when compiled. A
 * change here reaches callers only after they are recompiled. The fields are in no numeric order,
 * so finding the name for a given number means scanning all of them.
 */
package app.resources;

/**
 * Declared final so it cannot be subclassed; members are read statically, as in
 * DrawableResources.avd_show_password, with no instance needed.
 */
public final class DrawableResources {
    /**
     * design_password_eye sits at 2131165312, next to design_ic_visibility (2131165310) and
     * design_ic_visibility_off (2131165311) further down and just below design_snackbar_background
     * (2131165313), so numbers do not follow declaration order.
     */
    public static final int design_password_eye = 2131165312;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165265;

    public static final int abc_list_selector_disabled_holo_light = 2131165235;

    /**
     * The radio animation frames are adjacent numbers: _000 is 2131165201 and _015, declared
     * below, is 2131165202, just as the check frames _000 and _015 are 2131165195 and 2131165196.
     */
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;

    public static final int abc_popup_background_mtrl_mult = 2131165239;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131165281;

    public static final int abc_cab_background_top_material = 2131165206;

    public static final int abc_text_cursor_material = 2131165259;

    public static final int ic_keyboard_black_24dp = 2131165335;

    /**
     * avd_hide_password (2131165270) and avd_show_password (2131165271) differ by one, but code
     * toggling between them should name both fields rather than add or subtract from either value,
     * since nothing in this class fixes that spacing.
     */
    public static final int avd_hide_password = 2131165270;

    public static final int mtrl_popupmenu_background = 2131165381;

    public static final int abc_btn_colored_material = 2131165197;

    public static final int abc_list_selector_holo_dark = 2131165236;

    public static final int abc_spinner_mtrl_am_alpha = 2131165251;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165243;

    public static final int abc_tab_indicator_mtrl_alpha = 2131165258;

    public static final int design_fab_background = 2131165309;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;

    /**
     * notification_template_icon_low_bg is 2131165396 while notification_template_icon_bg near the
     * end of the class is 2131165395, so these are separate entries despite sharing most of their
     * name.
     */
    public static final int notification_template_icon_low_bg = 2131165396;

    public static final int mtrl_dialog_background = 2131165374;

    public static final int abc_seekbar_tick_mark_material = 2131165249;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165275;

    public static final int abc_switch_track_mtrl_alpha = 2131165256;

    public static final int abc_item_background_holo_dark = 2131165224;

    public static final int ic_mtrl_chip_checked_circle = 2131165341;

    public static final int abc_ratingbar_small_material = 2131165242;

    public static final int btn_checkbox_checked_mtrl = 2131165274;

    public static final int mtrl_ic_cancel = 2131165378;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;

    public static final int ic_mtrl_chip_close_circle = 2131165342;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;

    public static final int notification_action_background = 2131165387;

    public static final int abc_edit_text_material = 2131165210;

    public static final int abc_textfield_activated_mtrl_alpha = 2131165263;

    public static final int abc_list_divider_material = 2131165226;

    public static final int abc_spinner_textfield_background_material = 2131165252;

    public static final int abc_btn_check_material = 2131165193;

    public static final int abc_ic_clear_material = 2131165213;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;

    public static final int mtrl_tabs_default_indicator = 2131165383;

    public static final int abc_dialog_material_background = 2131165209;

    /**
     * The switch frames _00001 and _00012 hold 2131165203 and 2131165204; the suffixes are only
     * part of the names, and nothing in this class derives a value from them.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;

    public static final int abc_cab_background_top_mtrl_alpha = 2131165207;

    public static final int ic_clock_black_24dp = 2131165318;

    public static final int tooltip_frame_light = 2131165407;

    public static final int abc_list_pressed_holo_light = 2131165231;

    public static final int avd_show_password = 2131165271;

    public static final int abc_tab_indicator_material = 2131165257;

    public static final int notify_panel_notification_icon_bg = 2131165398;

    public static final int design_snackbar_background = 2131165313;

    /**
     * Being constant expressions, these values can serve as case labels in a switch; a switch
     * listing two fields that held the same number would then fail to compile.
     */
    public static final int test_custom_background = 2131165404;

    public static final int tooltip_frame_dark = 2131165406;

    public static final int btn_radio_on_mtrl = 2131165280;

    public static final int material_ic_edit_black_24dp = 2131165367;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165277;

    public static final int abc_vector_test = 2131165268;

    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;

    public static final int abc_seekbar_track_material = 2131165250;

    public static final int abc_control_background_material = 2131165208;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;

    public static final int material_ic_clear_black_24dp = 2131165366;

    public static final int mtrl_ic_arrow_drop_down = 2131165376;

    public static final int abc_ic_menu_overflow_material = 2131165218;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;

    public static final int abc_list_pressed_holo_dark = 2131165230;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165238;

    public static final int mtrl_ic_arrow_drop_up = 2131165377;

    public static final int abc_item_background_holo_light = 2131165225;

    public static final int abc_ic_ab_back_material = 2131165211;

    public static final int abc_cab_background_internal_bg = 2131165205;

    public static final int notification_bg_normal = 2131165392;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131165246;

    public static final int abc_list_longpressed_holo = 2131165229;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131165279;

    public static final int mtrl_navigation_bar_item_background = 2131165380;

    /**
     * notification_bg (2131165388) is below its variants notification_bg_low (2131165389),
     * notification_bg_low_normal (2131165390), notification_bg_low_pressed (2131165391),
     * notification_bg_normal (2131165392) and notification_bg_normal_pressed (2131165393),
     * following the alphabetical order of the names.
     */
    public static final int notification_bg = 2131165388;

    public static final int ic_mtrl_chip_checked_black = 2131165340;

    public static final int material_ic_calendar_black_24dp = 2131165365;

    public static final int abc_seekbar_thumb_material = 2131165248;

    public static final int abc_btn_check_material_anim = 2131165194;

    public static final int abc_btn_radio_material_anim = 2131165200;

    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165368;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;

    public static final int abc_list_selector_holo_light = 2131165237;

    public static final int ic_mtrl_checked_circle = 2131165339;

    public static final int abc_list_selector_background_transition_holo_light = 2131165233;

    public static final int abc_list_focused_holo = 2131165228;

    public static final int abc_btn_radio_material = 2131165199;

    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131165370;

    public static final int abc_ratingbar_material = 2131165241;

    public static final int abc_switch_thumb_material = 2131165255;

    public static final int abc_list_selector_background_transition_holo_dark = 2131165232;

    public static final int abc_ic_search_api_material = 2131165222;

    public static final int abc_ratingbar_indicator_material = 2131165240;

    /**
     * Values in the abc_ block rise with the alphabetical order of the names, for example
     * abc_ab_share_pack_mtrl_alpha 2131165190, abc_action_bar_item_background_material 2131165191
     * and abc_btn_borderless_material 2131165192, so a new name placed between two neighbours has
     * no free number between them.
     */
    public static final int abc_action_bar_item_background_material = 2131165191;

    public static final int abc_ic_go_search_api_material = 2131165215;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;

    public static final int abc_textfield_default_mtrl_alpha = 2131165264;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;

    public static final int material_cursor_drawable = 2131165364;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;

    public static final int abc_list_divider_mtrl_alpha = 2131165227;

    public static final int notification_tile_bg = 2131165397;

    public static final int material_ic_menu_arrow_down_black_24dp = 2131165372;

    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131165369;

    public static final int notification_bg_normal_pressed = 2131165393;

    public static final int notification_icon_background = 2131165394;

    public static final int btn_radio_off_mtrl = 2131165278;

    public static final int material_ic_menu_arrow_up_black_24dp = 2131165373;

    public static final int abc_textfield_search_material = 2131165267;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;

    public static final int abc_scrubber_track_mtrl_alpha = 2131165247;

    public static final int abc_ic_voice_search_api_material = 2131165223;

    public static final int mtrl_dropdown_arrow = 2131165375;

    /**
     * navigation_empty_icon is 2131165385, and no field here holds 2131165384 or 2131165386, so
     * the sequence has gaps and the number of entries cannot be taken from the first and last
     * values.
     */
    public static final int navigation_empty_icon = 2131165385;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131165266;

    public static final int abc_btn_default_mtrl_shape = 2131165198;

    public static final int mtrl_ic_error = 2131165379;

    public static final int notification_bg_low_normal = 2131165390;

    public static final int notification_bg_low_pressed = 2131165391;

    public static final int notification_bg_low = 2131165389;

    public static final int abc_btn_borderless_material = 2131165192;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;

    public static final int abc_list_selector_disabled_holo_dark = 2131165234;

    public static final int btn_checkbox_unchecked_mtrl = 2131165276;

    public static final int design_ic_visibility = 2131165310;

    public static final int design_ic_visibility_off = 2131165311;

    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165371;

    public static final int mtrl_popupmenu_background_dark = 2131165382;

    /**
     * This is the last declared field but not the largest value: tooltip_frame_light holds
     * 2131165407, while abc_ab_share_pack_mtrl_alpha holds the smallest, 2131165190.
     */
    public static final int notification_template_icon_bg = 2131165395;
}
