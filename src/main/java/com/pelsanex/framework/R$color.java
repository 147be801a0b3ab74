package com.pelsanex.framework;

/**
 * Color resource ID. The int is a lookup key, not a color value itself.
 */
public final class R$color {
    public static final int color_white = 2131099718;
}
