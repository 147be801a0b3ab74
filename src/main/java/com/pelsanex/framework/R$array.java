package com.pelsanex.framework;

/**
 * IDs of array resources, each matching an entry in the built resource table.
 */
public final class R$array {
    public static final int feedbacks = 2130903042;
    public static final int subscription_faq = 2130903048;
    public static final int subscription_faq_answers = 2130903049;
    public static final int subscription_features = 2130903050;
    public static final int subscription_features_details = 2130903051;
}
