package com.pelsanex.framework.ui.dialogs.ratedialog

/**
 * Thresholds for the rate prompt. The event count is never raised, so eventsTimes stays above
 * zero or the prompt would show on the first call.
 */
class Settings {
    var installDays: Int = 10
    var launchTimes: Int = 10
    var eventsTimes: Int = 10
    var storeType: StoreType = StoreType.GOOGLEPLAY

    enum class StoreType {
        GOOGLEPLAY, AMAZON
    }
}
