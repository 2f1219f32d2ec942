/*
 * Publishes a large table of named int identifiers as public static final fields of a final class
 * with no methods, grouped by name prefix rather than by value. Most fields take a hex literal,
 * some wrapped in parentheses or split over two lines, and stay compile-time constants. The rest
 * are blank finals that the closing static block assigns once at class initialization. All values
 * share the 0x7f07 upper half, and the lb_ values span 0x7f0700d4 to 0x7f0701d7, with the static
 * block supplying gaps such as 0x7f0700e8 and 0x7f0700e9 between 0x7f0700e7 and 0x7f0700ea.
 */
package app.resources2;

public final class DimensionResources {

    /**
     * The lb_control_ values run from 0x7f070106 to 0x7f07010c without a gap, directly after the
     * last browse value, 0x7f070105.
     */
    public static final int lb_control_button_diameter = 0x7f070106;
    public static final int lb_control_button_height = 0x7f070107;
    public static final int lb_control_button_secondary_diameter = 0x7f070108;
    public static final int lb_control_button_secondary_height = 0x7f070109;
    public static final int lb_control_button_text_size = 0x7f07010a;
    public static final int lb_control_icon_height = 0x7f07010b;
    public static final int lb_control_icon_width = 0x7f07010c;
    /**
     * Width is declared before height but has the higher value, 0x7f0700e6 against 0x7f0700e5.
     * Values follow their own numbering and not declaration order, so reordering these lines
     * changes nothing.
     */
    public static final int lb_basic_card_main_width = 0x7f0700e6;
    public static final int lb_basic_card_main_height = 0x7f0700e5;
    public static final int lb_basic_card_content_text_size = 0x7f0700dc;
    public static final int lb_basic_card_info_height = 0x7f0700df;
    public static final int lb_basic_card_info_height_no_content = 0x7f0700e0;
    public static final int lb_basic_card_title_text_size = 0x7f0700e7;
    public static final int lb_basic_card_info_padding_top = 0x7f0700e3;
    public static final int lb_basic_card_info_padding_bottom = 0x7f0700e1;
    public static final int lb_basic_card_info_text_margin = 0x7f0700e4;
    public static final int lb_basic_card_info_badge_size = 0x7f0700de;
    public static final int lb_basic_card_info_padding_horizontal = 0x7f0700e2;
    public static final int lb_basic_card_info_badge_margin = 0x7f0700dd;
    /**
     * The lb_action_ group spans 0x7f0700d4 to 0x7f0700db, the lowest lb_ values in the class, and
     * lb_basic_card_ picks up directly at 0x7f0700dc.
     */
    public static final int lb_action_text_size = 0x7f0700d9;
    public static final int lb_action_icon_margin = 0x7f0700d7;
    public static final int lb_action_with_icon_padding_start = 0x7f0700db;
    public static final int lb_action_with_icon_padding_end = 0x7f0700da;
    public static final int lb_action_padding_horizontal = 0x7f0700d8;
    public static final int lb_action_1_line_height = 0x7f0700d4;
    public static final int lb_action_2_lines_height = 0x7f0700d5;
    public static final int lb_action_button_corner_radius = 0x7f0700d6;

    /**
     * The parallax field (0x7f07010d) is followed in value by the description fields declared
     * further down (0x7f07010e to 0x7f070118), then by this overview group (0x7f070119 to
     * 0x7f07012a). The groups sit apart in the source but adjoin in value.
     */
    public static final int lb_details_cover_drawable_parallax_movement = 0x7f07010d;
    public static final int lb_details_overview_height_small = 0x7f070124;
    public static final int lb_details_overview_height_large = 0x7f070123;
    public static final int lb_details_overview_margin_start = 0x7f070129;
    public static final int lb_details_overview_margin_end = 0x7f070128;
    public static final int lb_details_overview_margin_bottom = 0x7f070127;
    public static final int lb_details_overview_description_margin_bottom = 0x7f07011f;
    public static final int lb_details_overview_description_margin_start = 0x7f070121;
    public static final int lb_details_overview_description_margin_end = 0x7f070120;
    public static final int lb_details_overview_description_margin_top = 0x7f070122;
    public static final int lb_details_overview_image_margin_horizontal = 0x7f070125;
    public static final int lb_details_overview_image_margin_vertical = 0x7f070126;
    public static final int lb_details_overview_actions_padding_start = 0x7f07011e;
    public static final int lb_details_overview_actions_padding_end = 0x7f07011d;
    public static final int lb_details_overview_actions_height = 0x7f07011c;
    public static final int lb_details_overview_actions_fade_size = 0x7f07011b;
    public static final int lb_details_overview_action_items_spacing = 0x7f070119;
    public static final int lb_details_overview_action_select_duration = 0x7f07011a;
    /**
     * This field closes its group at 0x7f07012a. The next value, 0x7f07012b, belongs to
     * lb_details_rows_align_top, which is assigned only in the static block.
     */
    public static final int lb_details_overview_z = 0x7f07012a;

    /**
     * The lb_playback_ fields, literal and blank together, cover 0x7f070173 to 0x7f0701a4 with no
     * gap. The media row group here takes 0x7f070182 to 0x7f070188.
     */
    public static final int lb_playback_media_row_separator_height = 0x7f070188;
    public static final int lb_playback_media_row_details_selector_width = 0x7f070184;
    public static final int lb_playback_media_row_radio_selector_width = 0x7f070186;
    public static final int lb_playback_media_row_horizontal_padding = 0x7f070185;
    public static final int lb_playback_media_row_selector_round_rect_radius = 0x7f070187;
    public static final int lb_playback_media_item_radio_icon_size = 0x7f070182;
    public static final int lb_playback_media_radio_width_with_padding = 0x7f070183;
    /**
     * Blank final: this field and the next get 0x7f070181 and 0x7f070189 from the static block.
     * Those values sit just after lb_playback_description_margin_top (0x7f070180) and
     * lb_playback_media_row_separator_height (0x7f070188).
     */
    public static final int lb_playback_major_fade_translate_y;
    public static final int lb_playback_minor_fade_translate_y;
    public static final int lb_playback_now_playing_bar_height = 0x7f07018a;
    public static final int lb_playback_now_playing_bar_left_margin = 0x7f07018b;
    public static final int lb_playback_now_playing_bar_margin = 0x7f07018c;
    public static final int lb_playback_now_playing_view_size = 0x7f07018f;
    public static final int lb_playback_now_playing_bar_top_margin = 0x7f07018d;
    public static final int lb_playback_now_playing_bar_width = 0x7f07018e;
    public static final int lb_playback_transport_progressbar_height = 0x7f07019e;
    /**
     * These three progress bar fields are blank finals. Their static values, 0x7f07019b to
     * 0x7f07019d, fall between lb_playback_transport_image_margin_end (0x7f07019a) and
     * lb_playback_transport_progressbar_height (0x7f07019e).
     */
    public static final int lb_playback_transport_progressbar_bar_height;
    public static final int lb_playback_transport_progressbar_active_bar_height;
    public static final int lb_playback_transport_progressbar_active_radius;
    public static final int lb_playback_transport_image_height = 0x7f070199;
    /**
     * All five thumb sizes are blank finals. The hero pair takes 0x7f070197 and 0x7f070198, and
     * the plain trio takes 0x7f0701a0 to 0x7f0701a2, just after
     * lb_playback_transport_thumbs_bottom_margin (0x7f07019f).
     */
    public static final int lb_playback_transport_thumbs_width;
    public static final int lb_playback_transport_thumbs_height;
    public static final int lb_playback_transport_thumbs_margin;
    public static final int lb_playback_transport_hero_thumbs_width;
    public static final int lb_playback_transport_hero_thumbs_height;
    public static final int lb_playback_transport_image_margin_end = 0x7f07019a;
    public static final int lb_playback_transport_time_margin = 0x7f0701a3;
    public static final int lb_playback_transport_time_margin_top = 0x7f0701a4;
    public static final int lb_playback_transport_thumbs_bottom_margin = 0x7f07019f;
    public static final int lb_playback_transport_control_info_margin_bottom = 0x7f070194;
    public static final int lb_playback_transport_control_row_padding_bottom = 0x7f070195;
    public static final int lb_playback_transport_controlbar_margin_start = 0x7f070196;
    public static final int lb_playback_description_margin_top = 0x7f070180;
    public static final int lb_playback_description_margin_start = 0x7f07017f;
    public static final int lb_playback_description_margin_end = 0x7f07017e;
    public static final int lb_playback_time_padding_top = 0x7f070192;
    public static final int lb_playback_current_time_margin_start = 0x7f07017d;
    public static final int lb_playback_total_time_margin_end = 0x7f070193;
    public static final int lb_playback_play_icon_size = 0x7f070191;
    /**
     * Blank final set to 0x7f070190 in the static block, between lb_playback_now_playing_view_size
     * (0x7f07018f) and lb_playback_play_icon_size (0x7f070191).
     */
    public static final int lb_playback_other_rows_center_to_bottom;
    public static final int lb_playback_controls_time_text_size = 0x7f07017b;
    public static final int lb_playback_controls_z = 0x7f07017c;
    public static final int lb_playback_controls_card_height = 0x7f070173;
    public static final int lb_playback_controls_child_margin_bigger = 0x7f070174;
    public static final int lb_playback_controls_child_margin_biggest = 0x7f070175;
    public static final int lb_playback_controls_child_margin_default = 0x7f070176;
    public static final int lb_playback_controls_margin_bottom = 0x7f070177;
    public static final int lb_playback_controls_margin_end = 0x7f070178;
    public static final int lb_playback_controls_margin_start = 0x7f070179;


    /**
     * The two shadow z fields are blank finals taking 0x7f070162 and 0x7f070163. With the literal
     * lb_material_shadow_details_z at 0x7f070161, the three form one consecutive run.
     */
    public static final int lb_material_shadow_focused_z;
    public static final int lb_material_shadow_normal_z;
    public static final int lb_material_shadow_details_z = 0x7f070161;

    /**
     * Declaration order differs from value order here. The static block gives
     * lb_page_indicator_arrow_gap 0x7f07016d, the radius 0x7f07016e, the shadow offset 0x7f07016f
     * and the shadow radius 0x7f070170, which matches the alphabetical order of the names.
     */
    public static final int lb_page_indicator_arrow_radius;
    public static final int lb_page_indicator_arrow_gap;
    public static final int lb_page_indicator_arrow_shadow_radius;
    public static final int lb_page_indicator_arrow_shadow_offset;

    /**
     * Likewise, the dot gap takes 0x7f070171 and the dot radius takes 0x7f070172, the reverse of
     * their declaration order.
     */
    public static final int lb_page_indicator_dot_radius;
    public static final int lb_page_indicator_dot_gap;

    /**
     * Blank final set to 0x7f07017a, between lb_playback_controls_margin_start (0x7f070179) and
     * lb_playback_controls_time_text_size (0x7f07017b).
     */
    public static final int lb_playback_controls_padding_bottom;

    /**
     * Only this search bar field is a blank final, set to 0x7f0701bc. With the search bar fields
     * declared here and near the end of the class, the run fills 0x7f0701bb to 0x7f0701cc with no
     * gap.
     */
    public static final int lb_search_bar_height;
    public static final int lb_search_bar_items_margin_start = 0x7f0701c5;
    public static final int lb_search_bar_items_height = 0x7f0701c3;
    public static final int lb_search_bar_items_width = 0x7f0701c6;
    public static final int lb_search_bar_items_layout_margin_top = 0x7f0701c4;
    public static final int lb_search_bar_text_size = 0x7f0701cb;
    public static final int lb_search_bar_icon_width = 0x7f0701c0;
    public static final int lb_search_bar_icon_height = 0x7f0701be;
    public static final int lb_search_bar_icon_margin_start = 0x7f0701bf;
    public static final int lb_search_bar_inner_margin_bottom = 0x7f0701c1;
    public static final int lb_search_bar_inner_margin_top = 0x7f0701c2;
    public static final int lb_search_bar_hint_margin_start = 0x7f0701bd;
    public static final int lb_search_bar_unfocused_text_size = 0x7f0701cc;
    public static final int lb_search_bar_padding_start = 0x7f0701c7;
    public static final int lb_search_bar_padding_top = 0x7f0701c8;

    /**
     * The lb_browse_ fields are split over several blocks and partly assigned in the static block,
     * but together they cover 0x7f0700e8 to 0x7f070105 with no gap.
     */
    public static final int lb_browse_title_height = 0x7f070102;
    public static final int lb_browse_title_icon_height = 0x7f070103;
    public static final int lb_browse_title_icon_max_width = 0x7f070104;
    public static final int lb_browse_title_text_size = 0x7f070105;
    public static final int lb_browse_padding_start = 0x7f0700f8;
    public static final int lb_browse_padding_end = 0x7f0700f7;
    public static final int lb_browse_padding_top = 0x7f0700f9;
    public static final int lb_browse_padding_bottom = 0x7f0700f6;
    public static final int lb_browse_header_height = 0x7f0700ec;

    public static final int lb_browse_rows_fading_edge = 0x7f0700fd;
    public static final int lb_browse_header_fading_length = 0x7f0700eb;

    public static final int lb_browse_headers_width = 0x7f0700f2;
    public static final int lb_browse_headers_z = 0x7f0700f3;
    public static final int lb_browse_header_text_size = 0x7f0700f0;
    public static final int lb_browse_header_description_text_size = 0x7f0700ea;
    public static final int lb_browse_header_padding_end = 0x7f0700ed;
    public static final int lb_browse_row_hovercard_title_font_size = 0x7f0700fc;
    public static final int lb_browse_row_hovercard_description_font_size = 0x7f0700fa;
    public static final int lb_browse_row_hovercard_max_width = 0x7f0700fb;
    public static final int lb_browse_section_header_text_size = 0x7f070100;

    public static final int lb_browse_item_vertical_spacing = 0x7f0700f5;
    public static final int lb_browse_item_horizontal_spacing = 0x7f0700f4;

    /**
     * The picker_ values sit far from the lb_ run: 0x7f07037c, 0x7f07037e and 0x7f07037f here,
     * plus 0x7f07037d for picker_item_height from the static block, so the four are consecutive.
     * lb_browse_headers_vertical_spacing among them belongs to the browse run at 0x7f0700f1.
     */
    public static final int picker_item_spacing = 0x7f07037e;
    public static final int picker_column_horizontal_padding = 0x7f07037c;
    public static final int picker_separator_horizontal_padding = 0x7f07037f;
    public static final int lb_browse_headers_vertical_spacing = 0x7f0700f1;
    public static final int picker_item_height;


    /**
     * The parentheses around this and the following literals change nothing, because a
     * parenthesized literal is still a constant expression. These fields remain compile-time
     * constants like the unparenthesized ones, and splitting a declaration over two lines, as
     * below, has no effect either.
     */
    public static final int lb_guidedstep_keyline = (0x7f07015e);

    public static final int lb_guidedstep_slide_ime_distance = (0x7f07015f);

    public static final int lb_guidedstep_height_weight = (0x7f07015c);

    public static final int lb_guidedstep_height_weight_translucent = (0x7f07015d);

    /**
     * The lb_guidedactions_ values, literal and blank together, cover 0x7f07013d to 0x7f07015b
     * with no gap, and the lb_guidedstep_ values above continue at 0x7f07015c to 0x7f07015f.
     */
    public static final int lb_guidedactions_section_shadow_width = (0x7f070154);

    public static final int lb_guidedactions_sublist_padding_top
            = (0x7f070157);

    public static final int lb_guidedactions_sublist_padding_bottom
            = (0x7f070156);

    public static final int lb_guidedactions_sublist_bottom_margin = (0x7f070155);

    public static final int lb_guidedactions_item_bottom_padding = (0x7f07013e);

    public static final int lb_guidedactions_item_top_padding = (0x7f07014e);

    public static final int lb_guidedactions_item_start_padding = (0x7f07014a);

    public static final int lb_guidedactions_item_icon_width = (0x7f070148);

    public static final int lb_guidedactions_item_icon_height = (0x7f070147);

    public static final int lb_guidedactions_item_space_between_title_and_description = (0x7f070149);

    public static final int lb_guidedactions_item_end_padding = (0x7f070146);

    public static final int lb_guidedactions_vertical_padding = (0x7f070158);

    public static final int lb_guidedactions_list_padding_start = (0x7f070152);

    public static final int lb_guidedactions_list_padding_end = (0x7f070151);

    public static final int lb_guidedactions_width_weight = (0x7f070159);

    public static final int lb_guidedactions_width_weight_two_panels = (0x7f07015a);

    public static final int lb_guidedbuttonactions_width_weight = (0x7f07015b);

    public static final int lb_guidedactions_item_delimiter_padding = (0x7f070140);

    public static final int lb_guidedactions_item_checkmark_diameter = (0x7f07013f);

    public static final int lb_guidedactions_item_text_width =
            (0x7f07014b);

    public static final int lb_guidedactions_item_text_width_no_icon =
            (0x7f07014c);

    public static final int lb_guidedactions_item_title_font_size = (0x7f07014d);

    public static final int lb_guidedactions_item_description_font_size = (0x7f070141);

    public static final int lb_guidedactions_list_vertical_spacing = (0x7f070153);

    public static final int lb_guidedactions_elevation = (0x7f07013d);

    /**
     * The four alpha fields are blank finals. The static block gives the disabled pair 0x7f070143
     * and 0x7f070144 and the unselected pair 0x7f07014f and 0x7f070150. This slots them between
     * literal neighbours, such as the disabled chevron at 0x7f070142 and the enabled chevron at
     * 0x7f070145.
     */
    public static final int lb_guidedactions_item_unselected_text_alpha;

    public static final int lb_guidedactions_item_unselected_description_text_alpha;

    public static final int lb_guidedactions_item_disabled_text_alpha;

    public static final int lb_guidedactions_item_disabled_description_text_alpha;

    public static final int lb_guidedactions_item_enabled_chevron_alpha = (0x7f070145);

    public static final int lb_guidedactions_item_disabled_chevron_alpha = (0x7f070142);

    public static final int lb_list_row_height = 0x7f070160;

    /**
     * These five browse row fields are blank finals. Their static values, 0x7f0700e8, 0x7f0700e9,
     * 0x7f0700fe, 0x7f0700ff and 0x7f070101, fall inside the browse run and not in declaration
     * order.
     */
    public static final int lb_browse_rows_margin_top;

    public static final int lb_browse_rows_margin_start;

    public static final int lb_browse_selected_row_top_padding;

    public static final int lb_browse_expanded_selected_row_top_padding;

    public static final int lb_browse_expanded_row_no_hovercard_bottom_padding;

    public static final int lb_vertical_grid_padding_bottom = (0x7f0701d7);

    /**
     * Assigned 0x7f0700ee and 0x7f0700ef in the static block, between lb_browse_header_padding_end
     * (0x7f0700ed) and lb_browse_header_text_size (0x7f0700f0).
     */
    public static final int lb_browse_header_select_duration;

    public static final int lb_browse_header_select_scale;

    public static final int lb_error_image_max_height = 0x7f070138;

    public static final int lb_error_message_max_width = 0x7f070139;

    public static final int lb_error_message_text_size =
            0x7f07013a;

    /**
     * The two error baseline margins are blank finals set to 0x7f07013b and 0x7f07013c, extending
     * the literal error values 0x7f070138 to 0x7f07013a just above.
     */
    public static final int lb_error_under_image_baseline_margin;

    public static final int lb_error_under_message_baseline_margin;

    /**
     * The description values run from 0x7f07010e to 0x7f070118 without a gap, in alphabetical name
     * order, though the first two are declared out of that order.
     */
    public static final int lb_details_description_title_line_spacing = 0x7f070112;

    public static final int lb_details_description_title_baseline = 0x7f070111;
    public static final int lb_details_description_body_line_spacing = 0x7f07010e;
    public static final int lb_details_description_body_text_size = 0x7f07010f;
    public static final int lb_details_description_subtitle_text_size = 0x7f070110;
    public static final int lb_details_description_title_padding_adjust_bottom = 0x7f070113;
    public static final int lb_details_description_title_padding_adjust_top = 0x7f070114;
    public static final int lb_details_description_title_resized_text_size = 0x7f070115;
    public static final int lb_details_description_title_text_size = 0x7f070116;
    public static final int lb_details_description_under_subtitle_baseline_margin = 0x7f070117;
    public static final int lb_details_description_under_title_baseline_margin = 0x7f070118;

    /*
     * SearchBar related constants
     */
    public static final int lb_search_bar_speech_orb_margin_start = 0x7f0701c9;
    public static final int lb_search_bar_edit_text_margin_start = 0x7f0701bb;
    public static final int lb_search_bar_speech_orb_size = 0x7f0701ca;
    public static final int lb_search_browse_row_padding_start = 0x7f0701cd;
    /**
     * These three are blank finals. lb_search_browse_rows_align_top gets 0x7f0701ce and the two
     * orb z fields get 0x7f0701cf and 0x7f0701d5, bracketing the literal orb margins and size at
     * 0x7f0701d0 to 0x7f0701d4.
     */
    public static final int lb_search_browse_rows_align_top;
    public static final int lb_search_orb_focused_z;
    public static final int lb_search_orb_unfocused_z;
    public static final int lb_search_orb_margin_bottom = 0x7f0701d0;
    public static final int lb_search_orb_margin_end = 0x7f0701d1;
    public static final int lb_search_orb_margin_start = 0x7f0701d2;
    public static final int lb_search_orb_margin_top = 0x7f0701d3;
    public static final int lb_search_orb_size = 0x7f0701d4;

    // Details v2 related constants
    public static final int lb_details_v2_actions_height = 0x7f07012c;
    /**
     * The v2 values cover 0x7f07012c to 0x7f070137. lb_details_rows_align_top, the blank final
     * below them, takes 0x7f07012b, just before that run.
     */
    public static final int lb_details_v2_card_height = 0x7f070130;
    public static final int lb_details_v2_blank_height = 0x7f07012f;
    public static final int lb_details_v2_align_pos_for_actions = 0x7f07012d;
    public static final int lb_details_v2_align_pos_for_description = 0x7f07012e;
    public static final int lb_details_v2_logo_margin_start = 0x7f070135;
    public static final int lb_details_v2_logo_max_width = 0x7f070137;
    public static final int lb_details_v2_logo_max_height = 0x7f070136;
    public static final int lb_details_v2_description_margin_start = 0x7f070132;
    public static final int lb_details_v2_description_margin_end = 0x7f070131;
    public static final int lb_details_v2_description_margin_top = 0x7f070133;
    public static final int lb_details_v2_left = 0x7f070134;
    public static final int lb_details_rows_align_top;

    /**
     * The onboarding values run from 0x7f070164 to 0x7f07016c. lb_rounded_rect_corner_radius below
     * them is a blank final set to 0x7f0701ba, far from its neighbours here.
     */
    public static final int lb_onboarding_content_margin_bottom = 0x7f070164;
    public static final int lb_onboarding_content_margin_top = 0x7f070165;
    public static final int lb_onboarding_content_width = 0x7f070166;
    public static final int lb_onboarding_header_height = 0x7f070167;
    public static final int lb_onboarding_header_margin_top = 0x7f070168;
    public static final int lb_onboarding_navigation_height = 0x7f070169;
    public static final int lb_onboarding_start_button_height = 0x7f07016a;
    public static final int lb_onboarding_start_button_margin_bottom = 0x7f07016b;
    public static final int lb_onboarding_start_button_translation_offset = 0x7f07016c;
    public static final int lb_rounded_rect_corner_radius;

    /**
     * The compat_, fastscroll_ and item_touch_helper_ values sit below the lb_ run, from
     * 0x7f07005b up to 0x7f0700d3, and all are literal constants.
     */
    public static final int compat_button_inset_horizontal_material = 0x7f07005b;
    public static final int compat_button_inset_vertical_material = 0x7f07005c;
    public static final int compat_button_padding_horizontal_material = 0x7f07005d;
    public static final int compat_button_padding_vertical_material = 0x7f07005e;
    public static final int compat_control_corner_material = 0x7f07005f;
    public static final int compat_notification_large_icon_max_height = 0x7f070060;
    public static final int compat_notification_large_icon_max_width = 0x7f070061;
    public static final int fastscroll_default_thickness = 0x7f0700c5;
    public static final int fastscroll_margin = 0x7f0700c6;
    public static final int fastscroll_minimum_range = 0x7f0700c7;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700d1;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0700d2;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f0700d3;

    /**
     * The notification_ values run from 0x7f07036c to 0x7f07037a without a gap, in declaration
     * order, just below the picker_ values at 0x7f07037c and up.
     */
    public static final int notification_action_icon_size = 0x7f07036c;
    public static final int notification_action_text_size = 0x7f07036d;
    public static final int notification_big_circle_margin = 0x7f07036e;
    public static final int notification_content_margin_start = 0x7f07036f;
    public static final int notification_large_icon_height = 0x7f070370;
    public static final int notification_large_icon_width = 0x7f070371;
    public static final int notification_main_column_padding_top = 0x7f070372;
    public static final int notification_media_narrow_margin = 0x7f070373;
    public static final int notification_right_icon_size = 0x7f070374;
    public static final int notification_right_side_padding_top = 0x7f070375;
    public static final int notification_small_icon_background_padding = 0x7f070376;
    public static final int notification_small_icon_size_as_large = 0x7f070377;
    public static final int notification_subtext_size = 0x7f070378;
    public static final int notification_top_pad = 0x7f070379;
    public static final int notification_top_pad_large_text = 0x7f07037a;

    /**
     * The subtitle_ values, 0x7f0703e0 to 0x7f0703e3, are the highest in the class.
     */
    public static final int subtitle_corner_radius = 0x7f0703e0;
    public static final int subtitle_outline_width = 0x7f0703e1;
    public static final int subtitle_shadow_offset = 0x7f0703e2;
    public static final int subtitle_shadow_radius = 0x7f0703e3;

    // Assigned at class initialization rather than as compile-time constants.
    static {
        // The assignments are listed in ascending value order, which here also matches the
        // alphabetical order of the names, from 0x7f0700e8 up to picker_item_height at 0x7f07037d.
        // Reading any of these from another class forces this class to initialize and yields the
        // value at run time, and none of them can serve as a switch case label.
        lb_browse_expanded_row_no_hovercard_bottom_padding = 0x7f0700e8;
        lb_browse_expanded_selected_row_top_padding = 0x7f0700e9;
        lb_browse_header_select_duration = 0x7f0700ee;
        lb_browse_header_select_scale = 0x7f0700ef;
        lb_browse_rows_margin_start = 0x7f0700fe;
        lb_browse_rows_margin_top = 0x7f0700ff;
        lb_browse_selected_row_top_padding = 0x7f070101;
        lb_details_rows_align_top = 0x7f07012b;
        lb_error_under_image_baseline_margin = 0x7f07013b;
        lb_error_under_message_baseline_margin = 0x7f07013c;
        lb_guidedactions_item_disabled_description_text_alpha = 0x7f070143;
        lb_guidedactions_item_disabled_text_alpha = 0x7f070144;
        lb_guidedactions_item_unselected_description_text_alpha = 0x7f07014f;
        lb_guidedactions_item_unselected_text_alpha = 0x7f070150;
        lb_material_shadow_focused_z = 0x7f070162;
        lb_material_shadow_normal_z = 0x7f070163;
        lb_page_indicator_arrow_gap = 0x7f07016d;
        lb_page_indicator_arrow_radius = 0x7f07016e;
        lb_page_indicator_arrow_shadow_offset = 0x7f07016f;
        lb_page_indicator_arrow_shadow_radius = 0x7f070170;
        lb_page_indicator_dot_gap = 0x7f070171;
        lb_page_indicator_dot_radius = 0x7f070172;
        lb_playback_controls_padding_bottom = 0x7f07017a;
        lb_playback_major_fade_translate_y = 0x7f070181;
        lb_playback_minor_fade_translate_y = 0x7f070189;
        lb_playback_other_rows_center_to_bottom = 0x7f070190;
        lb_playback_transport_hero_thumbs_height = 0x7f070197;
        lb_playback_transport_hero_thumbs_width = 0x7f070198;
        lb_playback_transport_progressbar_active_bar_height = 0x7f07019b;
        lb_playback_transport_progressbar_active_radius = 0x7f07019c;
        lb_playback_transport_progressbar_bar_height = 0x7f07019d;
        lb_playback_transport_thumbs_height = 0x7f0701a0;
        lb_playback_transport_thumbs_margin = 0x7f0701a1;
        lb_playback_transport_thumbs_width = 0x7f0701a2;
        lb_rounded_rect_corner_radius = 0x7f0701ba;
        lb_search_bar_height = 0x7f0701bc;
        lb_search_browse_rows_align_top = 0x7f0701ce;
        lb_search_orb_focused_z = 0x7f0701cf;
        lb_search_orb_unfocused_z = 0x7f0701d5;
        picker_item_height = 0x7f07037d;
    }
}
