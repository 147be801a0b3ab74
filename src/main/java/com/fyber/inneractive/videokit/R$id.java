/*
 * Integer identifiers of eighteen views, kept as static constants so code can find each view by
 * its identifier.
 */
package com.fyber.inneractive.videokit;

public final class R$id {

    /**
     * As static final ints these are compile-time constants, so they may be used as case labels in
     * a switch.
     */
    public static final int ia_b_end_card_call_to_action = 2131362092;

    public static final int ia_buffering_overlay = 2131362093;

    public static final int ia_default_endcard_video_overlay = 2131362096;

    public static final int ia_endcard_video_overlay = 2131362097;

    public static final int ia_iv_expand_collapse_button = 2131362100;

    public static final int ia_iv_last_frame = 2131362101;

    public static final int ia_iv_mute_button = 2131362102;

    public static final int ia_paused_video_overlay = 2131362105;

    public static final int ia_texture_view_host = 2131362106;

    public static final int ia_tv_call_to_action = 2131362107;

    public static final int ia_tv_remaining_time = 2131362109;

    public static final int ia_tv_skip = 2131362110;

    public static final int ia_video_progressbar = 2131362111;

    public static final int inn_texture_view = 2131362127;

    /**
     * The four endcard identifiers that follow are all distinct, so a lookup for one never returns
     * another.
     */
    public static final int inneractive_vast_endcard_gif = 2131362129;

    public static final int inneractive_vast_endcard_html = 2131362130;

    public static final int inneractive_vast_endcard_iframe = 2131362131;

    public static final int inneractive_vast_endcard_static = 2131362132;
}
