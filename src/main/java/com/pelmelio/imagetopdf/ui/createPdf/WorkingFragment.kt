/*
 * Shows a looping Lottie animation while a PDF is being made, then switches to a success or
 * failure ending. setupUI must run once the layout from onCreateView exists, because it wires
 * listeners on the views. The update listener bounces animation_view between frame 0 and frame 75
 * until creationSuccessful sets finished. From then on the forward pass runs to its end, and
 * onAnimationEnd reveals the status text and buttons and calls the stored callback. creationFailed
 * sets failed, which makes both animation_view listeners do nothing, and plays animation_view2,
 * whose end reveals status_view2.
 */
package com.pelmelio.imagetopdf.ui.createPdf

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.pelmelio.imagetopdf.R
import com.pelmelio.imagetopdf.utils.openPdf
import com.pelmelio.imagetopdf.utils.sharePdf
import com.pelsanex.framework.ui.PelsaNexFragment
import kotlinx.android.synthetic.main.fragment_working.*
import java.io.File

class WorkingFragment: PelsaNexFragment() {

    /**
     * Set only by creationSuccessful; the update listener reads it to stop reversing at frame 75.
     */
    private var finished: Boolean = false
    /**
     * Once true, both listeners on animation_view return at once, so the success controls can no
     * longer appear.
     */
    private var failed: Boolean = false
    /**
     * Stored by creationSuccessful and called only after the success controls have been made
     * visible.
     */
    private var onShowControls: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_working, container, false)
    }

    fun setupUI() {
        // With infinite repeats the animation never ends by itself, so only the finished branch
        // below can lead to onAnimationEnd.
        animation_view.repeatCount = LottieDrawable.INFINITE
        animation_view.playAnimation()
        animation_view.addAnimatorUpdateListener {
            if (failed) return@addAnimatorUpdateListener

            // Example: while playing forward (speed > 0) the frame reaches 75, so the speed is
            // flipped and it plays back toward 0.
            if (animation_view.frame >= 75 && animation_view.speed > 0) {
                if (finished) {
                    // With no repeats left, the forward pass continues past frame 75 to the last
                    // frame and then ends, which fires onAnimationEnd.
                    animation_view.repeatCount = 0
                    return@addAnimatorUpdateListener
                }
                animation_view.reverseAnimationSpeed()
            } else if (animation_view.frame <= 0 && animation_view.speed < 0) {
                animation_view.reverseAnimationSpeed()
            }
        }

        animation_view.addAnimatorListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                if (failed) return

                // In case of success show the status text and the buttons
                status_view.visibility = View.VISIBLE
                open_button.visibility = View.VISIBLE
                share_button.visibility = View.VISIBLE
                close_button.visibility = View.VISIBLE
                // Runs after the buttons are visible, so the caller can react once the controls
                // are shown.
                onShowControls?.invoke()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })

        animation_view2.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // In case of fail show the status text
                status_view2.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })

        close_button.setOnClickListener {
            requireActivity().finish()
        }
    }

    /**
     * Shows no buttons itself; the click listeners set here are ready by the time the animation
     * end reveals the buttons.
     */
    fun creationSuccessful(file: File, onShowControls: () -> Unit) {
        finished = true
        animation_view.visibility = View.VISIBLE
        animation_view2.visibility = View.GONE
        this.onShowControls = onShowControls

        // On open button click open the pdf file with another app
        open_button.setOnClickListener {
            requireContext().openPdf(file)
        }

        // On share button click share the pdf file with another app
        share_button.setOnClickListener {
            requireContext().sharePdf(file)
        }
    }

    /**
     * Hides the success animation and plays the failure one; its end listener from setupUI shows
     * status_view2.
     */
    fun creationFailed() {
        failed = true
        animation_view.visibility = View.GONE
        animation_view2.visibility = View.VISIBLE
        animation_view2.playAnimation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
