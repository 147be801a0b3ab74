/*
 * Integer identifiers of three string resources, for lookups such as Context.getString.
 */
package com.github.alrenia.filepicker;

public final class R$string {

    public static final int button_open = 2131886120;

    public static final int button_select = 2131886121;

    public static final int button_up = 2131886122;
}
