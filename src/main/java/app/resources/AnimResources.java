/*
 * Holds named int constants in one final class with no methods and no mutable state, so other code
 * can refer to each value by name rather than by number. Every value lies between 0x7f020000 and
 * 0x7f020034, and no two fields share a value.
 */
package app.resources;

/**
 * Each field is static final with a constant initialiser, so javac copies the value into every
 * class that reads it. After changing a value, recompile every user, or it keeps the old number.
 */
public final class AnimResources {
	public static final int m3_btn_elevated_btn_state_list_anim = 0x7f020022;

	public static final int m3_btn_state_list_anim = 0x7f020023;

	public static final int m3_card_elevated_state_list_anim = 0x7f020024;

	public static final int m3_card_state_list_anim = 0x7f020025;

	public static final int m3_chip_state_list_anim = 0x7f020026;

	public static final int m3_elevated_chip_state_list_anim = 0x7f020027;

	public static final int mtrl_btn_state_list_anim = 0x7f020028;

	public static final int mtrl_btn_unelevated_state_list_anim = 0x7f020029;

	public static final int mtrl_card_state_list_anim = 0x7f02002a;

	public static final int mtrl_chip_state_list_anim = 0x7f02002b;

	public static final int mtrl_extended_fab_change_size_collapse_motion_spec = 0x7f02002c;

	public static final int mtrl_extended_fab_change_size_expand_motion_spec = 0x7f02002d;

	public static final int mtrl_extended_fab_hide_motion_spec = 0x7f02002e;

	public static final int mtrl_extended_fab_show_motion_spec = 0x7f02002f;

	public static final int mtrl_extended_fab_state_list_animator = 0x7f020030;

	public static final int mtrl_fab_hide_motion_spec = 0x7f020031;

	public static final int mtrl_fab_show_motion_spec = 0x7f020032;

	public static final int mtrl_fab_transformation_sheet_collapse_spec = 0x7f020033;

	public static final int mtrl_fab_transformation_sheet_expand_spec = 0x7f020034;

	/**
	 * Fields are not in value order: this one, 0x7f020000, is lower than the 0x7f020022 at the
	 * top, so a value can't be inferred from a field's position.
	 */
	public static final int design_appbar_state_list_animator = 0x7f020000;

	public static final int design_fab_hide_motion_spec = 0x7f020001;

	public static final int design_fab_show_motion_spec = 0x7f020002;

	public static final int linear_indeterminate_line1_head_interpolator = 0x7f02001e;

	public static final int linear_indeterminate_line1_tail_interpolator = 0x7f02001f;

	public static final int linear_indeterminate_line2_head_interpolator = 0x7f020020;

	public static final int linear_indeterminate_line2_tail_interpolator = 0x7f020021;

}
