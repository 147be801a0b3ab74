/*
 * Integer identifiers of two drawable resources, for Android resource lookups.
 */
package com.fyber.inneractive.videokit;

public final class R$drawable {

    public static final int bg_green = 2131230867;

    public static final int bg_green_medium = 2131230868;
}
