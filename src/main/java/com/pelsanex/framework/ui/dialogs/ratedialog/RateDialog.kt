/*
 * Decides whether to show a one-time app rating prompt, shows it, and routes the user's answer
 * either to an app store or to a short feedback form. showIfMeetsConditions reads thresholds from
 * Firebase Remote Config, and the private checks compare them with counters kept through Utils
 * under the TWOSTAGE keys. A stop-track flag set on showing keeps the prompt from appearing again
 * until a back press or outside tap cancels it, which resets every counter. The onDone callback is
 * held between calls and runs once the user leaves the flow through a store visit, the feedback
 * form or a cancel.
 */
package com.pelsanex.framework.ui.dialogs.ratedialog

import android.animation.Animator
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.pelsanex.framework.R
import com.pelsanex.framework.utils.IntentHelper
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import kotlinx.android.synthetic.main.dialog_rate.*
import java.util.Date
import kotlin.math.roundToInt

/**
 * Context is used for Utils storage, dialog inflation, analytics and starting the store activity.
 */
class RateDialog(val mContext: Context) {

    /**
     * Starting rating put on the bar each time the prompt opens; nothing shown here changes it
     * from 0.
     */
    private var defRating: Int = 0
    /**
     * Stored only when the prompt is shown, so the dialog listeners can finish the caller's flow
     * later.
     */
    private var onDone: (() -> Unit)? = null
    var settings = Settings()

    /**
     * Any one of three thresholds is enough to show the prompt.
     */
    private fun checkIfMeetsCondition(): Boolean {
        var flag = false

        // Short-circuit order matters: the launch check runs every time and bumps its counter, but
        // once it returns true the install-day check is skipped and cannot record an install date
        // on that call.
        if (isOverLaunchTimes() || isOverInstallDays() || isOverEventCounts()) {
            flag = true
        }

        return flag
    }


    /**
     * Both setters return this for chaining and are overwritten by Remote Config values in
     * showIfMeetsConditions.
     */
    fun setInstallDays(i: Int) = apply { settings.installDays = i }


    fun setLaunchTimes(i: Int) = apply { settings.launchTimes = i }


    /**
     * When the stop-track flag is already set, or no threshold is met, onDone runs at once and
     * nothing is shown.
     */
    fun showIfMeetsConditions(onDone: (() -> Unit)?) {
        FirebaseRemoteConfig.getInstance().let {
            // Remote Config gives longs; toInt truncates them to fit the Int fields in settings.
            setInstallDays(it["rate_app_on_day"].asLong().toInt())
            setLaunchTimes(it["rate_app_on_session"].asLong().toInt())
            if (Utils.getBooleanSystemValue("TWOSTAGESTOPTRACK", mContext)) {
                onDone?.invoke()
            } else if (checkIfMeetsCondition()) {
                // The flag is written after show() returns, before the user answers, so the prompt
                // is not offered again even if the app closes with it open.
                showRatePromptDialog()
                Utils.setBooleanSystemValue("TWOSTAGESTOPTRACK", true, mContext)
                this.onDone = onDone
            } else {
                onDone?.invoke()
            }
        }
    }


     /**
      * Opens the rating dialog and plays an entry animation, then bounces the rating bar in once
      * it finishes.
      */
     fun showRatePromptDialog() {
        val ratePromptDialog = getRatePromptDialog(mContext)
        ratePromptDialog.show()

        // Clears any bounce left from an earlier showing before resetting the bar to defRating.
        ratePromptDialog.findViewById<RotationRatingBar>(R.id.rotationRatingBar).clearAnimation()
        ratePromptDialog.findViewById<RotationRatingBar>(R.id.rotationRatingBar).rating = defRating.toFloat()

       ratePromptDialog.findViewById<ImageView>(R.id.ratingFace).setImageResource(R.drawable.favorite)
        ratePromptDialog.findViewById<MaterialButton>(R.id.btnSubmit).text = "Rate on Google Play"

        // Animates toward full size and opacity with five full turns (1800 degrees) over 600 ms,
        // starting from the zeroed state the dismiss listener leaves behind.
        ratePromptDialog.findViewById<RelativeLayout>(R.id.main)
            .animate()
            .apply {
                scaleY(1f)
                scaleX(1f)
                rotation((360 * 5).toFloat())
                alpha(1f)
                duration = 600
            }
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {

                }

                // The rating bar stays invisible during the spin and only appears once it ends.
                override fun onAnimationEnd(animator: Animator) {
                    ratePromptDialog.findViewById<RelativeLayout>(R.id.main).clearAnimation()
                    ratePromptDialog.findViewById<RotationRatingBar>(R.id.rotationRatingBar).visibility =
                        View.VISIBLE
                    ratePromptDialog.findViewById<RotationRatingBar>(R.id.rotationRatingBar)
                        .startAnimation(
                            AnimationUtils.loadAnimation(mContext, R.anim.bounce_amn),
                        )
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }

            }).start()
    }

    /**
     * Records the first-seen time only once; a nonzero stored value is never overwritten here.
     */
    private fun setInstallDate() {
        if (Utils.getLongSystemValue("TWOSTAGEINSTALLDATE", mContext) == 0L) {
            Utils.setLongSystemValue(
                "TWOSTAGEINSTALLDATE",
                System.currentTimeMillis(),
                mContext
            )
        }
    }

    /**
     * Counts launches up to the threshold. With launchTimes 3, calls see 0, 1 and 2 and store 1, 2
     * and 3 while returning false; the fourth call sees 3 and returns true without counting
     * further.
     */
    private fun isOverLaunchTimes(): Boolean {
        var flag = false
        if (Utils.getIntSystemValue("TWOSTAGELAUNCHCOUNT", mContext) < settings.launchTimes) {
            Utils.setIntSystemValue(
                "TWOSTAGELAUNCHCOUNT",
                Utils.getIntSystemValue("TWOSTAGELAUNCHCOUNT", mContext) + 1,
                mContext
            )
        } else {
            flag = true
        }

        return flag
    }

    /**
     * On the first call no date exists yet, so it is stored and the check returns false even when
     * installDays is 0.
     */
    private fun isOverInstallDays(): Boolean {
        var flag = false
        if (Utils.getLongSystemValue("TWOSTAGEINSTALLDATE", mContext) == 0L) {
            setInstallDate()
        } else {
            val days = Utils.daysBetween(
                Date(Utils.getLongSystemValue("TWOSTAGEINSTALLDATE", mContext)),
                Date(System.currentTimeMillis())
            )
            // With installDays 7, a stored date whose Utils.daysBetween result is 7 or more
            // passes.
            if (days >= settings.installDays) {
                flag = true
            }
        }
        return flag
    }

    /**
     * Only reads the event counter; nothing shown here increments it.
     */
    private fun isOverEventCounts(): Boolean {
        return Utils.getIntSystemValue("TWOSTAGEEVENTCOUNT", mContext) >= settings.eventsTimes
    }

    /**
     * Restarts all tracking from now and clears the stop-track flag so the prompt can be offered
     * again later.
     */
    private fun resetTwoStage() {
        val currentDate = Date(System.currentTimeMillis())
        Utils.setLongSystemValue("TWOSTAGEINSTALLDATE", currentDate.time, mContext)
        Utils.setIntSystemValue("TWOSTAGEINSTALLDAYS", 0, mContext)
        Utils.setIntSystemValue("TWOSTAGEEVENTCOUNT", 0, mContext)
        Utils.setIntSystemValue("TWOSTAGELAUNCHCOUNT", 0, mContext)
        Utils.setBooleanSystemValue("TWOSTAGESTOPTRACK", false, mContext)
    }

    /**
     * Builds a fresh dialog per showing, with listeners that close over this dialog and the
     * class's onDone and settings.
     */
    private fun getRatePromptDialog(context: Context): Dialog {

        val dialog = Dialog(context)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_rate)
        if (dialog.window != null)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // Returns the main view to zero scale, alpha and rotation so the next entry animation
        // starts from nothing.
        dialog.setOnDismissListener {
            dialog.main.rotation = 0f
            dialog.main.alpha = 0f
            dialog.main.scaleY = 0f
            dialog.main.scaleX = 0f
            dialog.main.clearAnimation()
            dialog.rotationRatingBar.visibility = View.INVISIBLE
        }


        // Button text and face follow the rating: 0 hides the button, 3.5 shows "Rate" with the
        // second face, and 5 shows the store text.
        dialog.rotationRatingBar.setOnRatingChangeListener(object : BaseRatingBar.OnRatingChangeListener {
            override fun onRatingChange(ratingBar: BaseRatingBar, rating: Float) {
                when {
                    ratingBar.rating == 0f -> {
                        dialog.btnSubmit.visibility = View.GONE
                    }
                    ratingBar.rating < 5f -> {
                        dialog.ratingFace.setImageResource(R.drawable.favorite2)
                        dialog.btnSubmit.text = "Rate"
                        dialog.btnSubmit.visibility = View.VISIBLE
                    }
                    else -> {
                        dialog.ratingFace.setImageResource(R.drawable.favorite)
                        dialog.btnSubmit.text = "Rate on Google Play"
                        dialog.btnSubmit.visibility = View.VISIBLE
                    }
                }
            }
        })

        // Logs the rating, then opens the store for a full rating or the feedback form for
        // anything lower.
        dialog.btnSubmit.setOnClickListener {

            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            // Rounded for analytics only; 4.5 is logged as 5 but still takes the feedback branch
            // below.
            bundle.putInt("app_rating_selected", dialog.rotationRatingBar.rating.roundToInt())
            mFirebaseAnalytics.logEvent("app_rating_selected", bundle)


            // Runs an exit animation that mirrors the entry, shrinking and fading with five turns
            // the other way.
            if (dialog.rotationRatingBar.rating >= 5) {
                dialog.main.animate()
                    .apply {
                        scaleY(0f)
                        scaleX(0f)
                        alpha(0f)
                        rotation((360 * -5).toFloat())
                        duration = 600
                    }
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animator: Animator) {

                        }

                        override fun onAnimationEnd(animator: Animator) {
                            dialog.dismiss()
                            dialog.main.clearAnimation()
                            dialog.rotationRatingBar.visibility = View.INVISIBLE
                        }

                        override fun onAnimationCancel(animator: Animator) {

                        }

                        override fun onAnimationRepeat(animator: Animator) {

                        }

                    }).start()

                // Any store type other than GOOGLEPLAY falls through to the Amazon intent.
                val intentToOpen: Intent = when (settings.storeType) {
                    Settings.StoreType.GOOGLEPLAY -> IntentHelper.createIntentForGooglePlay(context)
                    else -> IntentHelper.createIntentForAmazonAppstore(context)
                }
                context.startActivity(intentToOpen)
                FirebaseAnalytics.getInstance(context).logEvent("app_rated_gp", null)
                // The feedback branch leaves onDone to the form's buttons or its cancel, so it
                // runs once per path.
                onDone?.invoke()
            } else {
                showFeedbackForm(context)
            }
            // Runs on both branches, which triggers the dismiss listener but not the cancel
            // listener, so counters are not reset after a submit.
            dialog.dismiss()
        }

        // Only a back press or outside tap reaches this, resetting tracking before ending the
        // flow.
        dialog.setOnCancelListener { onDialogDismissed() }

        return dialog
    }


    /**
     * Lets the user tick reasons, logs one "feedback" event per ticked item, and then ends the
     * flow.
     */
    private fun showFeedbackForm(context: Context) {
        val analytics = FirebaseAnalytics.getInstance(context)
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Your feedback is useful.")
        val feedbacks = context.resources.getStringArray(R.array.feedbacks)
        // Indexed in step with feedbacks, so the string array needs at most six entries.
        val checkedItems = booleanArrayOf(false, false, false, false, false, false)
        // The dialog writes the checked state into checkedItems itself
        builder.setMultiChoiceItems(feedbacks, checkedItems) { _, _, _ -> }
        // Pairs each item with its checked state and keeps the ticked ones; ticking nothing logs
        // no events but still runs onDone.
        builder.setPositiveButton("SUBMIT") { _, _ ->
            val feedbackList = feedbacks.mapIndexed { index, item -> Pair(item, checkedItems[index]) }
                .filter { it.second }
            val checkedFeedbacks = feedbackList.map { it.first }
            checkedFeedbacks.forEach {
                val b = Bundle()
                b.putString("feedback", it)
                analytics.logEvent("feedback", b)
            }
            onDone?.invoke()
        }
        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
            onDone?.invoke()
        }
        // Back or an outside tap closes the form without a button, and the flow goes on as well.
        builder.setOnCancelListener { onDone?.invoke() }
        val alertDialog = builder.create()
        if (alertDialog.window != null)
            alertDialog.window!!.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.layout_bg
                )
            )
        alertDialog.show()
    }

    /**
     * Separate from the dismiss listener, because the prompt also dismisses after a submit without
     * resetting anything.
     */
    private fun onDialogDismissed() {
        resetTwoStage()
        onDone?.invoke()
    }
}
