/*
 * Exposes one integer ID constant used to look up a view resource.
 */
package com.fyber.inneractive.mraidkit;

public final class R$id {
    public static final int inneractive_webview_mraid = 2131362134;
}
