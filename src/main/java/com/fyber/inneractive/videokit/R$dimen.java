/*
 * Integer identifiers of two dimension resources, for Android resource lookups.
 */
package com.fyber.inneractive.videokit;

public final class R$dimen {

    public static final int ia_video_overlay_text_large = 2131165419;

    public static final int ia_video_overlay_text_large_plus = 2131165420;
}
