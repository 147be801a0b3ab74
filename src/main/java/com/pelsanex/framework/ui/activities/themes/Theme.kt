/*
 * Holds a theme's id, style value and free flag, read-only outside.
 */
package com.pelsanex.framework.ui.activities.themes

class Theme() {

    var id: Int = 0
        private set
    var themeStyle: Int = 0
        private set
    var free: Boolean = false
        private set
}
