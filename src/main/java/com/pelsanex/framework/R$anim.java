package com.pelsanex.framework;

/**
 * Animation resource IDs, inlined into callers at compile time like all these constants.
 */
public final class R$anim {
    public static final int bounce_amn = 2130771980;
    public static final int rotation = 2130772007;
}
