/*
 * Integer identifier of one color resource, for Android resource lookups.
 */
package com.fyber.inneractive.videokit;

public final class R$color {

    public static final int ia_video_background_color = 2131099821;
}
