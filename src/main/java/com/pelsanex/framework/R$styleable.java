package com.pelsanex.framework;

/**
 * Attribute IDs kept in ascending order. Each index constant below is a position in this array, as
 * used with the TypedArray from obtainStyledAttributes.
 */
public final class R$styleable {
    public static final int[] RatingBarAttributes = new int[]{2130968762, 2130968906, 2130968908, 2130969265, 2130969331, 2130969394,
            2130969395, 2130969396, 2130969536};
    /**
     * These indices must stay 0 to 8 in array order. Reordering either side reads the wrong
     * attribute.
     */
    public static final int RatingBarAttributes_clearRatingEnabled = 0;
    public static final int RatingBarAttributes_drawableEmpty = 1;
    public static final int RatingBarAttributes_drawableFilled = 2;
    public static final int RatingBarAttributes_numStars = 3;
    public static final int RatingBarAttributes_rating = 4;
    public static final int RatingBarAttributes_starHeight = 5;
    public static final int RatingBarAttributes_starPadding = 6;
    public static final int RatingBarAttributes_starWidth = 7;
    public static final int RatingBarAttributes_touchable = 8;
}
