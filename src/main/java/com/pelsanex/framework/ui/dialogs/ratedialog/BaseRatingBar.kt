package com.pelsanex.framework.ui.dialogs.ratedialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.pelsanex.framework.R

/**
 * A row of star ImageViews. Stars up to the rating show the filled drawable, the rest the empty
 * one. Only whole stars are drawn, so 3.5 fills three.
 */
open class BaseRatingBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface OnRatingChangeListener {
        fun onRatingChange(ratingBar: BaseRatingBar, rating: Float)
    }

    private var numStars = 5
    private var starWidth = ViewGroup.LayoutParams.WRAP_CONTENT
    private var starHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    private var starPadding = 0
    private var emptyDrawable: Drawable? = null
    private var filledDrawable: Drawable? = null
    private var touchable = true
    private var clearRatingEnabled = true
    private var listener: OnRatingChangeListener? = null

    protected val stars = ArrayList<ImageView>()

    /**
     * Clamped to 0..numStars. Every set redraws the stars and tells the listener, even when the
     * value is unchanged.
     */
    var rating: Float = 0f
        set(value) {
            field = value.coerceIn(0f, numStars.toFloat())
            fillStars(field)
            listener?.onRatingChange(this, field)
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RatingBarAttributes)
        numStars = a.getInt(R.styleable.RatingBarAttributes_numStars, numStars)
        starWidth = a.getDimensionPixelSize(R.styleable.RatingBarAttributes_starWidth, starWidth)
        starHeight = a.getDimensionPixelSize(R.styleable.RatingBarAttributes_starHeight, starHeight)
        starPadding = a.getDimensionPixelSize(R.styleable.RatingBarAttributes_starPadding, starPadding)
        emptyDrawable = a.getDrawable(R.styleable.RatingBarAttributes_drawableEmpty)
            ?: ContextCompat.getDrawable(context, R.drawable.empty)
        filledDrawable = a.getDrawable(R.styleable.RatingBarAttributes_drawableFilled)
            ?: ContextCompat.getDrawable(context, R.drawable.filled)
        touchable = a.getBoolean(R.styleable.RatingBarAttributes_touchable, touchable)
        clearRatingEnabled =
            a.getBoolean(R.styleable.RatingBarAttributes_clearRatingEnabled, clearRatingEnabled)
        val initialRating = a.getFloat(R.styleable.RatingBarAttributes_rating, 0f)
        a.recycle()

        orientation = HORIZONTAL
        for (i in 0 until numStars) {
            val star = ImageView(context)
            star.layoutParams = LayoutParams(starWidth, starHeight)
            star.setPadding(starPadding, starPadding, starPadding, starPadding)
            stars.add(star)
            addView(star)
        }
        rating = initialRating
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener) {
        this.listener = listener
    }

    /**
     * Subclasses override this to animate the stars that end up filled.
     */
    protected open fun fillStars(rating: Float) {
        stars.forEachIndexed { i, star ->
            val drawable = if (i + 1 <= rating) filledDrawable else emptyDrawable
            // Each star gets its own copy, since one Drawable cannot serve several views.
            star.setImageDrawable(drawable?.constantState?.newDrawable()?.mutate() ?: drawable)
        }
    }

    /**
     * The rating becomes the number of the touched star: the last star whose left edge lies at or
     * before the touch. Touching the star of the current rating again clears it to 0 when
     * clearRatingEnabled is on.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchable) return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP) {
            val touched = (stars.indexOfLast { event.x >= it.left } + 1).coerceAtLeast(1).toFloat()
            rating = if (clearRatingEnabled && touched == rating) 0f else touched
        }
        return true
    }
}
