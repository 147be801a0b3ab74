package com.pelsanex.framework;

/**
 * Layout resource IDs passed to inflation. Each must name a layout present in the built resource
 * table, or inflation fails at runtime with a not-found error.
 */
public final class R$layout {
    public static final int activity_splash = 2131558432;
    public static final int activity_subscription = 2131558433;
    public static final int activity_web_view = 2131558435;
    public static final int dialog_exit = 2131558463;
    public static final int dialog_rate = 2131558464;
    public static final int dialog_resume = 2131558465;
    public static final int dialog_survey_dialog = 2131558466;
    public static final int fragment_settings_preferences = 2131558480;
    public static final int item_asked_question = 2131558493;
    public static final int item_native_ad = 2131558497;
    public static final int item_promote_apps = 2131558498;
    public static final int item_subscription_feature = 2131558499;
    public static final int notification_bar = 2131558567;
    public static final int view_ad_animation = 2131558634;
}
