/*
 * RecyclerView adapter that shows question and answer pairs as cards whose answers expand and
 * collapse when tapped. Each bind resets the card to closed and installs a click listener that
 * rotates the arrow icon and animates the answer's height open or shut. Row 0 is hidden at zero
 * size unless trialAvailable is true, and each holder keeps its inflated layout params so it can
 * restore them.
 */
package com.pelsanex.framework.ui.activities.subscription

import android.os.Build
import android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelsanex.framework.R

class FAQAdapter(private val listQuestion: List<Pair<String, String>>) :
    RecyclerView.Adapter<FAQAdapter.ItemViewHolder>() {

    /**
     * Read only while binding, so a change shows only on rows that are bound afterwards.
     */
    var trialAvailable = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_asked_question, parent, false)
        )

    override fun onBindViewHolder(itemHolder: ItemViewHolder, position: Int) {
        // Every bind calls either hide or show, so a recycled holder that hid row 0 gets its size
        // back when it shows another row.
        if (!trialAvailable && position == 0) {
            itemHolder.hide()
        } else {
            itemHolder.show()
        }

        val question = listQuestion[position]

        itemHolder.itemView.apply {
            val explainView: TextView = findViewById(R.id.explain_view)

            findViewById<TextView>(R.id.title_view).text = question.first
            explainView.text = question.second
            // A recycled card starts closed, whatever the row it showed before.
            explainView.visibility = View.GONE
            findViewById<ImageView>(R.id.read_explain).rotation = 0f

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                findViewById<TextView>(R.id.explain_view).justificationMode = JUSTIFICATION_MODE_INTER_WORD
            }

            // Any state other than VISIBLE, including the GONE set at bind or after a collapse,
            // counts as closed and expands.
            findViewById<CardView>(R.id.asked_question_card_view).setOnClickListener {
                if (explainView.visibility != View.VISIBLE) {
                    findViewById<ImageView>(R.id.read_explain).animate().rotation(90f).start()
                    expand(explainView)
                } else {
                    findViewById<ImageView>(R.id.read_explain).animate().rotation(0f).start()
                    collapse(explainView)
                }
            }
        }
    }

    override fun getItemCount() = listQuestion.size

    /**
     * Measures the answer at the parent's exact width with unbounded height to get its full
     * height, then grows it from 1 px to that height.
     */
    private fun expand(v: View) {
        val matchParentMeasureSpec =
            View.MeasureSpec.makeMeasureSpec((v.parent as View).width, View.MeasureSpec.EXACTLY)
        val wrapContentMeasureSpec =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        v.measure(matchParentMeasureSpec, wrapContentMeasureSpec)
        val targetHeight = v.measuredHeight

        v.layoutParams.height = 1
        v.visibility = View.VISIBLE
        val a: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                v.layoutParams.height =
                    if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                v.requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        // Expansion speed of 1dp/ms
        a.duration = (targetHeight / v.context.resources.displayMetrics.density).toLong()
        v.startAnimation(a)
    }

    private fun collapse(v: View) {
        // Starts from the last measured height, which after an expand is the answer's full height.
        val initialHeight = v.measuredHeight
        val a: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                // The last frame only sets GONE and leaves the height at its last reduced value;
                // the next expand overwrites that height with 1 before growing.
                if (interpolatedTime == 1f) {
                    v.visibility = View.GONE
                } else {
                    v.layoutParams.height =
                        initialHeight - (initialHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        // Collapse speed of 1dp/ms
        a.duration = (initialHeight / v.context.resources.displayMetrics.density).toLong()
        v.startAnimation(a)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Params that inflate creates from the item layout, kept so that show can undo hide's 0×0
         * params.
         */
        private val originalParams = itemView.layoutParams

        fun show() {
            itemView.layoutParams = originalParams
            itemView.visibility = View.VISIBLE
        }

        fun hide() {
            // Zero-size params together with GONE make the row take no space in the list.
            itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
            itemView.visibility = View.GONE
        }
    }
}
