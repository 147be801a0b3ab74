package com.pelmelio.imagetopdf;

/**
 * Each constant is a view ID from the app's compiled resource table and must equal the value the
 * packaged layouts were built with. Because they are static final int literals, they are copied
 * into every class that reads them at compile time, so a changed value only takes effect once
 * those classes are rebuilt.
 */
public final class R$id {
    public static final int animation_view = 2131361887;
    public static final int animation_view2 = 2131361888;
    public static final int back_button = 2131361897;
    public static final int bottom_bar = 2131361918;
    public static final int close_button = 2131361966;
    public static final int crop_button = 2131361993;
    public static final int edit_button = 2131362034;
    public static final int fab = 2131362053;
    public static final int file_desc = 2131362057;
    public static final int file_name = 2131362058;
    public static final int flow_text = 2131362068;
    public static final int grayscale_button = 2131362077;
    public static final int image_view = 2131362124;
    public static final int input_height = 2131362138;
    public static final int input_pdf_name = 2131362139;
    public static final int input_width = 2131362141;
    public static final int iv_crop = 2131362148;
    public static final int landscape_button = 2131362170;
    public static final int more_button = 2131362231;
    public static final int name_image = 2131362261;
    public static final int navigation = 2131362275;
    public static final int next_button = 2131362279;
    public static final int no_effect_button = 2131362281;
    public static final int number_image = 2131362287;
    public static final int open_button = 2131362290;
    public static final int password_set = 2131362303;
    public static final int portrait_button = 2131362310;
    public static final int progress_bar = 2131362319;
    /**
     * Same value as recycler_view in the framework's R$id, so either constant finds the same view.
     */
    public static final int recycler_view = 2131362332;
    public static final int remove_button = 2131362333;
    public static final int rotate_right = 2131362347;
    public static final int search_view = 2131362371;
    public static final int set_password_button = 2131362382;
    public static final int share_button = 2131362384;
    public static final int spinner_format_image = 2131362402;
    public static final int spinner_quality_compression = 2131362403;
    public static final int status_view = 2131362422;
    public static final int status_view2 = 2131362423;
    public static final int title_view = 2131362476;
    public static final int view_pager = 2131362505;
}
