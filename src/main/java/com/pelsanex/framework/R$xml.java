package com.pelsanex.framework;

/**
 * ID of the XML preference screen, inlined wherever it is referenced.
 */
public final class R$xml {
    public static final int settings_preferences = 2132082694;
}
