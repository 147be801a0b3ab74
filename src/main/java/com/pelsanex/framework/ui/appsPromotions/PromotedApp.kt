package com.pelsanex.framework.ui.appsPromotions

/** One of the developer's apps shown on the splash; photo is an image URL. */
data class PromotedApp(
    val title: String,
    val photo: String,
    val packageName: String
)
