/*
 * Defines a table of named int constants, each public static final, with no methods, no mutable
 * state and no order of calls to respect. Values rise strictly from top to bottom, from 0x7f080007
 * to 0x7f0801b2, so no two fields in this class share a value. None of them equals a value in
 * AnimResources either, because the second byte here is 0x08 rather than 0x02. The numbering has
 * gaps, so a field's value can't be inferred from its neighbours.
 */
package app.resources;

/**
 * The class is final, so it can't be subclassed. The implicit public no-argument constructor still
 * lets code create instances, but they carry no state, and every field is reached through the
 * class name.
 */
public final class DrawableResources {
	/**
	 * As compile-time constants, these values are inlined into each class that reads them and can
	 * serve as switch case labels. Because every value in this file and in AnimResources is
	 * distinct, a switch mixing constants from both never hits a duplicate-label error.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080007;

	public static final int abc_action_bar_item_background_material = 0x7f080008;

	public static final int abc_btn_borderless_material = 0x7f080009;

	public static final int abc_btn_check_material = 0x7f08000a;

	public static final int abc_btn_check_material_anim = 0x7f08000b;

	/**
	 * Numeric tails in names belong to the identifier, not the value: _000 maps to 0x7f08000c, and
	 * _015 maps to the very next value, 0x7f08000d.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000c;

	public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000d;

	public static final int abc_btn_colored_material = 0x7f08000e;

	public static final int abc_btn_default_mtrl_shape = 0x7f08000f;

	public static final int abc_btn_radio_material = 0x7f080010;

	public static final int abc_btn_radio_material_anim = 0x7f080011;

	public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080012;

	public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080013;

	public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080014;

	public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080015;

	public static final int abc_cab_background_internal_bg = 0x7f080016;

	public static final int abc_cab_background_top_material = 0x7f080017;

	public static final int abc_cab_background_top_mtrl_alpha = 0x7f080018;

	public static final int abc_control_background_material = 0x7f080019;

	public static final int abc_dialog_material_background = 0x7f08001a;

	public static final int abc_edit_text_material = 0x7f08001b;

	public static final int abc_ic_ab_back_material = 0x7f08001c;

	public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001d;

	public static final int abc_ic_clear_material = 0x7f08001e;

	public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001f;

	public static final int abc_ic_go_search_api_material = 0x7f080020;

	public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080021;

	public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080022;

	public static final int abc_ic_menu_overflow_material = 0x7f080023;

	public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080024;

	public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080025;

	public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080026;

	public static final int abc_ic_search_api_material = 0x7f080027;

	public static final int abc_ic_voice_search_api_material = 0x7f080028;

	public static final int abc_item_background_holo_dark = 0x7f080029;

	public static final int abc_item_background_holo_light = 0x7f08002a;

	public static final int abc_list_divider_material = 0x7f08002b;

	public static final int abc_list_divider_mtrl_alpha = 0x7f08002c;

	public static final int abc_list_focused_holo = 0x7f08002d;

	public static final int abc_list_longpressed_holo = 0x7f08002e;

	public static final int abc_list_pressed_holo_dark = 0x7f08002f;

	public static final int abc_list_pressed_holo_light = 0x7f080030;

	public static final int abc_list_selector_background_transition_holo_dark = 0x7f080031;

	public static final int abc_list_selector_background_transition_holo_light = 0x7f080032;

	public static final int abc_list_selector_disabled_holo_dark = 0x7f080033;

	public static final int abc_list_selector_disabled_holo_light = 0x7f080034;

	public static final int abc_list_selector_holo_dark = 0x7f080035;

	public static final int abc_list_selector_holo_light = 0x7f080036;

	public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080037;

	public static final int abc_popup_background_mtrl_mult = 0x7f080038;

	public static final int abc_ratingbar_indicator_material = 0x7f080039;

	public static final int abc_ratingbar_material = 0x7f08003a;

	public static final int abc_ratingbar_small_material = 0x7f08003b;

	public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003c;

	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08003d;

	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08003e;

	public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08003f;

	public static final int abc_scrubber_track_mtrl_alpha = 0x7f080040;

	public static final int abc_seekbar_thumb_material = 0x7f080041;

	public static final int abc_seekbar_tick_mark_material = 0x7f080042;

	public static final int abc_seekbar_track_material = 0x7f080043;

	public static final int abc_spinner_mtrl_am_alpha = 0x7f080044;

	public static final int abc_spinner_textfield_background_material = 0x7f080045;

	/**
	 * The sequence skips from 0x7f080045 to 0x7f080048. No field in this class has 0x7f080046 or
	 * 0x7f080047, so don't assume consecutive numbering when adding or looking up a constant.
	 */
	public static final int abc_switch_thumb_material = 0x7f080048;

	public static final int abc_switch_track_mtrl_alpha = 0x7f080049;

	public static final int abc_tab_indicator_material = 0x7f08004a;

	public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004b;

	public static final int abc_text_cursor_material = 0x7f08004c;

	/**
	 * Another gap follows abc_text_cursor_material at 0x7f08004c: 0x7f08004d through 0x7f08004f
	 * belong to no field, and this one takes 0x7f080050.
	 */
	public static final int abc_textfield_activated_mtrl_alpha = 0x7f080050;

	public static final int abc_textfield_default_mtrl_alpha = 0x7f080051;

	public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080052;

	public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080053;

	public static final int abc_textfield_search_material = 0x7f080054;

	public static final int abc_vector_test = 0x7f080055;

	public static final int avd_hide_password = 0x7f080056;

	public static final int avd_show_password = 0x7f080057;

	/**
	 * Values jump from 0x7f080057 to 0x7f080072 here, leaving 26 values that no field in this file
	 * holds.
	 */
	public static final int btn_checkbox_checked_mtrl = 0x7f080072;

	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080073;

	public static final int btn_checkbox_unchecked_mtrl = 0x7f080074;

	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080075;

	public static final int btn_radio_off_mtrl = 0x7f080076;

	public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080077;

	public static final int btn_radio_on_mtrl = 0x7f080078;

	public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080079;

	/**
	 * The values 0x7f08007a through 0x7f080081, eight in all, are absent before this field.
	 */
	public static final int design_fab_background = 0x7f080082;

	public static final int design_ic_visibility = 0x7f080083;

	public static final int design_ic_visibility_off = 0x7f080084;

	public static final int design_password_eye = 0x7f080085;

	public static final int design_snackbar_background = 0x7f080086;

	/**
	 * In decimal this value is 2131230973: 0x7f080000 is 2131230720, and the low part 0xfd adds
	 * 253. This is useful when matching an id printed as a plain int.
	 */
	public static final int ic_clock_black_24dp = 0x7f0800fd;

	/**
	 * This field's value, 0x7f080100 (decimal 2131230976), carries past 0xff into a third low hex
	 * digit. Its last byte, 0x00, is smaller than the previous field's 0xfd, so comparisons must
	 * use the whole int rather than the last byte.
	 */
	public static final int ic_keyboard_black_24dp = 0x7f080100;

	public static final int ic_m3_chip_check = 0x7f080104;

	public static final int ic_m3_chip_checked_circle = 0x7f080105;

	public static final int ic_m3_chip_close = 0x7f080106;

	public static final int ic_mtrl_checked_circle = 0x7f080107;

	public static final int ic_mtrl_chip_checked_black = 0x7f080108;

	public static final int ic_mtrl_chip_checked_circle = 0x7f080109;

	public static final int ic_mtrl_chip_close_circle = 0x7f08010a;

	/**
	 * After 0x7f08010a the values resume at 0x7f080150, skipping 69 values that no field here
	 * holds.
	 */
	public static final int m3_appbar_background = 0x7f080150;

	public static final int m3_popupmenu_background_overlay = 0x7f080151;

	public static final int m3_radiobutton_ripple = 0x7f080152;

	public static final int m3_selection_control_ripple = 0x7f080153;

	public static final int m3_tabs_background = 0x7f080154;

	public static final int m3_tabs_line_indicator = 0x7f080155;

	public static final int m3_tabs_rounded_line_indicator = 0x7f080156;

	public static final int m3_tabs_transparent_background = 0x7f080157;

	/**
	 * 0x7f080158 through 0x7f08015a are absent, so this field follows
	 * m3_tabs_transparent_background at 0x7f080157 after a gap of three.
	 */
	public static final int material_cursor_drawable = 0x7f08015b;

	public static final int material_ic_calendar_black_24dp = 0x7f08015c;

	public static final int material_ic_clear_black_24dp = 0x7f08015d;

	public static final int material_ic_edit_black_24dp = 0x7f08015e;

	public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f08015f;

	public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f080160;

	public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f080161;

	public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080162;

	public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080163;

	public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080164;

	public static final int mtrl_dialog_background = 0x7f080165;

	public static final int mtrl_dropdown_arrow = 0x7f080166;

	public static final int mtrl_ic_arrow_drop_down = 0x7f080167;

	public static final int mtrl_ic_arrow_drop_up = 0x7f080168;

	public static final int mtrl_ic_cancel = 0x7f080169;

	public static final int mtrl_ic_error = 0x7f08016a;

	public static final int mtrl_navigation_bar_item_background = 0x7f08016b;

	public static final int mtrl_popupmenu_background = 0x7f08016c;

	public static final int mtrl_popupmenu_background_overlay = 0x7f08016d;

	public static final int mtrl_tabs_default_indicator = 0x7f08016e;

	public static final int navigation_empty_icon = 0x7f08016f;

	/**
	 * After navigation_empty_icon at 0x7f08016f, the five values 0x7f080170 to 0x7f080174 are
	 * skipped.
	 */
	public static final int notification_action_background = 0x7f080175;

	public static final int notification_bg = 0x7f080176;

	public static final int notification_bg_low = 0x7f080177;

	public static final int notification_bg_low_normal = 0x7f080178;

	public static final int notification_bg_low_pressed = 0x7f080179;

	public static final int notification_bg_normal = 0x7f08017a;

	public static final int notification_bg_normal_pressed = 0x7f08017b;

	public static final int notification_icon_background = 0x7f08017c;

	public static final int notification_template_icon_bg = 0x7f08017d;

	public static final int notification_template_icon_low_bg = 0x7f08017e;

	public static final int notification_tile_bg = 0x7f08017f;

	public static final int notify_panel_notification_icon_bg = 0x7f080180;

	/**
	 * A larger gap comes before this field: between 0x7f080180 and 0x7f0801ac, 43 values are
	 * absent.
	 */
	public static final int test_custom_background = 0x7f0801ac;

	/**
	 * The last two fields, 0x7f0801b1 and 0x7f0801b2, are adjacent and come after four absent
	 * values. 0x7f0801b2 is the highest value in the class, so placing a new field with a larger
	 * value below it keeps the file in ascending order.
	 */
	public static final int tooltip_frame_dark = 0x7f0801b1;

	public static final int tooltip_frame_light = 0x7f0801b2;

}
