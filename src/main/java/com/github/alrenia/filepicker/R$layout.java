/*
 * Integer identifiers of three layout resources, each distinct, for Android layout inflation
 * calls.
 */
package com.github.alrenia.filepicker;

public final class R$layout {

    public static final int simple_list_item_1 = 2131558600;

    public static final int simple_list_item_multiple_choice = 2131558601;

    public static final int simple_list_item_single_choice = 2131558602;
}
