/*
 * Integer identifiers of two views, for lookup by identifier in Android.
 */
package com.github.alrenia.filepicker;

public final class R$id {

    public static final int icon = 2131362112;

    public static final int text1 = 2131362450;
}
