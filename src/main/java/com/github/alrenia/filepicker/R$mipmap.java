/*
 * Integer identifiers of two mipmap image resources, for Android resource lookups.
 */
package com.github.alrenia.filepicker;

public final class R$mipmap {

    public static final int ic_folder_black_24dp = 2131689474;

    public static final int ic_insert_drive_file_black_24dp = 2131689475;
}
