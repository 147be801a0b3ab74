package com.pelsanex.framework;

/**
 * Raw resource IDs, whose contents are read back as uninterpreted bytes.
 */
public final class R$raw {
    public static final int ads_five = 2131820544;
    public static final int ads_four = 2131820545;
    public static final int ads_gift_box = 2131820546;
    public static final int ads_three = 2131820547;
    public static final int ads_two = 2131820548;
}
