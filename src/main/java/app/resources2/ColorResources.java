/*
 * Publishes a fixed table of named int identifiers as public static final fields of a final class
 * with no methods, read by other code through the class name. Most fields take a hex literal at
 * their declaration and so are compile-time constants. The rest are blank finals that the static
 * block fills in once, when the class is first initialized. All values share the 0x7f06 upper
 * half, and the static block's values fill gaps between literal ones, such as 0x7f06008d and
 * 0x7f06008e between 0x7f06008c and 0x7f06008f.
 */
package app.resources2;

public final class ColorResources {

    public static final int lb_default_brand_color = 0x7f060086;
    public static final int lb_default_brand_color_dark = 0x7f060087;
    /**
     * Declared out of numeric order: 0x7f0600b5 sits between lb_speech_orb_recording (0x7f0600b4)
     * and lb_view_dim_mask_color (0x7f0600b6), so declaration order says nothing about a field's
     * value.
     */
    public static final int lb_tv_white = 0x7f0600b5;
    /**
     * Blank final: with no initializer here, the static block must assign it exactly once, and a
     * missing or second assignment fails to compile. Its value 0x7f060088 falls between
     * lb_default_brand_color_dark (0x7f060087) and lb_default_search_icon_color (0x7f060089).
     */
    public static final int lb_default_search_color;
    public static final int lb_default_search_icon_color = 0x7f060089;
    public static final int lb_details_description_body_color = 0x7f06008a;
    public static final int lb_details_description_color = 0x7f06008b;
    public static final int lb_details_overview_bg_color = 0x7f06008c;
    public static final int lb_error_message = 0x7f06008f;
    public static final int lb_error_background_color_opaque;
    public static final int lb_error_background_color_translucent;
    public static final int lb_grey = 0x7f060090;
    public static final int lb_guidedactions_background = 0x7f060091;
    public static final int lb_guidedactions_background_dark = 0x7f060092;
    public static final int lb_list_item_unselected_text_color = 0x7f060094;
    public static final int lb_media_background_color = 0x7f060095;
    public static final int lb_page_indicator_arrow_background;
    public static final int lb_page_indicator_arrow_shadow;
    public static final int lb_page_indicator_dot;
    public static final int lb_playback_background_progress_color = 0x7f060099;
    public static final int lb_playback_controls_background_dark;
    public static final int lb_playback_controls_background_light;
    public static final int lb_playback_controls_time_text_color = 0x7f06009c;
    public static final int lb_playback_icon_highlight_no_theme = 0x7f06009d;
    public static final int lb_playback_media_row_highlight_color;
    public static final int lb_playback_media_row_separator_highlight_color = 0x7f06009f;
    public static final int lb_playback_now_playing_bar_color = 0x7f0600a0;
    public static final int lb_playback_progress_color_no_theme = 0x7f0600a1;
    public static final int lb_playback_progress_secondary_color_no_theme = 0x7f0600a2;
    public static final int lb_playback_secondary_progress_color = 0x7f0600a3;
    public static final int lb_preference_item_category_text_color = 0x7f0600a5;
    /**
     * These four fields are blank finals taking 0x7f0600ac to 0x7f0600af, directly before the
     * literal lb_search_plate_hint_text_color at 0x7f0600b0.
     */
    public static final int lb_search_bar_hint;
    public static final int lb_search_bar_hint_speech_mode;
    public static final int lb_search_bar_text;
    public static final int lb_search_bar_text_speech_mode;
    public static final int lb_search_plate_hint_text_color = 0x7f0600b0;
    public static final int lb_speech_orb_not_recording;
    public static final int lb_speech_orb_not_recording_icon;
    public static final int lb_speech_orb_not_recording_pulsed;
    public static final int lb_speech_orb_recording;
    public static final int lb_view_dim_mask_color;

    /**
     * From here the values drop below the earlier run, to 0x7f06007b through 0x7f060085, so a new
     * value has to be checked against the whole class and not just its neighbours.
     */
    public static final int lb_control_button_color = 0x7f060084;
    public static final int lb_control_button_text = 0x7f060085;
    public static final int lb_basic_card_bg_color = 0x7f06007d;
    public static final int lb_basic_card_content_text_color = 0x7f06007e;
    public static final int lb_basic_card_title_text_color = 0x7f060080;
    public static final int lb_basic_card_info_bg_color = 0x7f06007f;
    public static final int lb_action_text_color = 0x7f06007b;
    public static final int lb_background_protection = 0x7f06007c;

    public static final int lb_browse_title_color = 0x7f060083;
    public static final int lb_browse_header_color = 0x7f060081;
    public static final int lb_browse_header_description_color = 0x7f060082;

    public static final int lb_guidedactions_item_unselected_text_color = 0x7f060093;

    /**
     * These values jump to 0x7f060296 and above, well past the lb_ fields, and all are literal
     * compile-time constants.
     */
    public static final int notification_action_color_filter = 0x7f060296;
    public static final int notification_icon_bg_color = 0x7f060297;
    public static final int notification_material_background_media_default_color = 0x7f060298;
    public static final int primary_text_default_material_dark = 0x7f06029f;
    public static final int ripple_material_light = 0x7f0602c1;
    public static final int secondary_text_default_material_dark = 0x7f0602c2;
    public static final int secondary_text_default_material_light = 0x7f0602c3;

    // Assigned at class initialization rather than as compile-time constants.
    static {
        // These fields are not constant variables, so a class that reads one gets the value at run
        // time and triggers this class's initialization, and it cannot use one as a switch case
        // label or annotation value. The literal fields above are instead copied into callers at
        // compile time, so changing one of them needs those callers recompiled.
        lb_default_search_color = 0x7f060088;
        lb_error_background_color_opaque = 0x7f06008d;
        lb_error_background_color_translucent = 0x7f06008e;
        lb_page_indicator_arrow_background = 0x7f060096;
        lb_page_indicator_arrow_shadow = 0x7f060097;
        lb_page_indicator_dot = 0x7f060098;
        lb_playback_controls_background_dark = 0x7f06009a;
        lb_playback_controls_background_light = 0x7f06009b;
        lb_playback_media_row_highlight_color = 0x7f06009e;
        lb_search_bar_hint = 0x7f0600ac;
        lb_search_bar_hint_speech_mode = 0x7f0600ad;
        lb_search_bar_text = 0x7f0600ae;
        lb_search_bar_text_speech_mode = 0x7f0600af;
        lb_speech_orb_not_recording = 0x7f0600b1;
        lb_speech_orb_not_recording_icon = 0x7f0600b2;
        lb_speech_orb_not_recording_pulsed = 0x7f0600b3;
        lb_speech_orb_recording = 0x7f0600b4;
        lb_view_dim_mask_color = 0x7f0600b6;
    }
}
