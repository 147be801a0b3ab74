/*
 * Integer identifier of one layout resource, for Android layout inflation.
 */
package com.fyber.inneractive.videokit;

public final class R$layout {

    public static final int ia_video_view = 2131558488;
}
