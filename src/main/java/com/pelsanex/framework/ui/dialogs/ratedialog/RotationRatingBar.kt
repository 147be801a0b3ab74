/*
 * Lets the base class fill the stars for a rating, then spins every star whose 1-based position is
 * at or below the rating and stops the animation on all the others.
 */
package com.pelsanex.framework.ui.dialogs.ratedialog

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import com.pelsanex.framework.R

/**
 * Spins each filled star with R.anim.rotation whenever the rating is set.
 */
open class RotationRatingBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseRatingBar(context, attrs, defStyleAttr) {

    override fun fillStars(rating: Float) {
        super.fillStars(rating)
        // With a rating of 2.5, stars 1 and 2 spin and star 3 stops, since 3 is above 2.5.
        stars.forEachIndexed { i, star ->
            if (i + 1 <= rating) {
                star.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotation))
            } else {
                star.clearAnimation()
            }
        }
    }
}
