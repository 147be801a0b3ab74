/*
 * Runs the premium subscription screen. The FAQ and feature lists come from string arrays. Plan
 * prices, trial wording and the join count are filled in each time SubscriptionHelper publishes
 * subscription data, and that update also hides the loading overlay. A true premium status closes
 * the screen. The trial button only reveals the monthly and yearly buttons, which start purchases.
 * Back and both close icons go through onBackPressed, which asks for confirmation once loading is
 * hidden.
 */
package com.pelsanex.framework.ui.activities.subscription

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsanex.framework.R
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.subscription.SubscriptionHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import java.util.regex.Pattern

class SubscriptionActivity : AppCompatActivity() {


    companion object {
        /**
         * Used as the message of the leave-confirmation dialog; because it sits in the companion
         * object, every instance shares it.
         */
        private var closeSubscriptionScreenMessage = "Premium users are more likely to save more money using Currency Converter Premium on frequent basis."
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // This check comes before the links are built, which use appScheme as their URI scheme; a
        // null here would otherwise turn into the text "null" in the link prefix.
        if (PelsaNexConfig.appScheme == null)
            throw RuntimeException("appScheme not set in PelsaNexConfig")

        // Observing with this activity as owner ties the observer to its lifecycle, and any true
        // value finishes the screen.
        SubscriptionHelper.premiumStatus.observe(this, Observer { premiumStatus ->
            if (premiumStatus)
                finish()
        })

        val faqQuestions = resources.getStringArray(R.array.subscription_faq)
        // Every "Currency Converter" in the answers becomes the app name; appName!! throws if the
        // name is unset.
        val faqAnswers = resources.getStringArray(R.array.subscription_faq_answers).map { it.replace("Currency Converter", PelsaNexConfig.appName!!) }
        // zip pairs questions with answers by index and drops any extra entries of the longer
        // array.
        val faqAdapter = FAQAdapter(faqQuestions.zip(faqAnswers))
        findViewById<RecyclerView>(R.id.faq).apply {
            layoutManager = LinearLayoutManager(this@SubscriptionActivity)
            setHasFixedSize(true)
            adapter = faqAdapter
        }
        faqAdapter.notifyDataSetChanged()


        //observe subscription data
        SubscriptionHelper.subscriptionData.observe(this, Observer { subscriptionData ->
            findViewById<MaterialTextView>(R.id.label_join).text =
                "Join the ${FirebaseRemoteConfig.getInstance()["people_joined_subscription"].asString()} people who upgraded so far"
            // With a trial the text reads "Try X Premium free for 7 days", and without one just "X
            // Premium", where X is the app name.
            findViewById<MaterialTextView>(R.id.label_try_currency).apply {
                text = "${if (subscriptionData.trialAvailable) "Try " else ""}${PelsaNexConfig.appName} Premium${if (subscriptionData.trialAvailable) " free for 7 days" else ""}"
            }
            findViewById<MaterialTextView>(R.id.label_select).apply {
                text =
                    "Select a plan${if (subscriptionData.trialAvailable) " to start your free trial" else ""}. You can change plans or cancel anytime."
            }
            findViewById<MaterialButton>(R.id.billed_monthly).apply {
                text = subscriptionData.monthlyPrice + "/month"
            }

            // Both spans split at the end of the per-month part. For an annual price "$2",
            // "$2/month" is 8 characters, so characters 0 to 8 are bold and the rest, from the
            // newline on, is drawn at 70% size.
            val spannableString = SpannableString("${subscriptionData.annuallyPrice}/month\nbilled ${subscriptionData.annuallyWholePrice} yearly").apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    ("${subscriptionData.annuallyPrice}/month").length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                setSpan(
                    RelativeSizeSpan(0.7f),
                    ("${subscriptionData.annuallyPrice}/month").length,
                    length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            findViewById<MaterialButton>(R.id.billed_yearly).apply {
                text = spannableString
            }

            findViewById<MaterialButton>(R.id.start_trial_period).apply {
                text = if (subscriptionData.trialAvailable)
                    "Start Your 7-Day Free Trial"
                else
                    "Start your subscription"
            }

            // Hiding the overlay here is what lets onBackPressed show its dialog; before data
            // arrives, back leaves at once.
            findViewById<ConstraintLayout>(R.id.loading).visibility = View.GONE

            // The adapter is handed the trial flag and fully redrawn, since the flag is only known
            // after data arrives.
            faqAdapter.trialAvailable = subscriptionData.trialAvailable
            faqAdapter.notifyDataSetChanged()
        })

        findViewById<MaterialTextView>(R.id.links).apply {
            // LinkMovementMethod is needed for the linkified spans to react to taps.
            movementMethod = LinkMovementMethod.getInstance()
            Linkify.addLinks(this, Pattern.compile("Terms and Conditions"), "${PelsaNexConfig.appScheme}://link/")
            Linkify.addLinks(this, Pattern.compile("Privacy Policy"), "${PelsaNexConfig.appScheme}://link/")
        }

        val featureTitles = resources.getStringArray(R.array.subscription_features)
        val featureDetails = resources.getStringArray(R.array.subscription_features_details)
        // Titles and details are paired by index, and extras in the longer array are dropped.
        FeaturesAdapter(featureTitles.zip(featureDetails)).run {
            findViewById<RecyclerView>(R.id.features_view).apply {
                layoutManager = LinearLayoutManager(this@SubscriptionActivity)
                setHasFixedSize(false)
                adapter = this@run
            }
            notifyDataSetChanged()
        }

        // The first tap swaps the trial button for the plan buttons; nothing shows the trial
        // button again.
        findViewById<MaterialButton>(R.id.start_trial_period).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.subscription_buttons_layout).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.start_trial_period).visibility = View.GONE
        }

        findViewById<MaterialButton>(R.id.billed_monthly).setOnClickListener {
            // Only a NullPointerException is caught: it shows a toast and is reported to
            // Crashlytics, while other exceptions propagate.
            try {
                SubscriptionHelper.startMonthlySubscription(this)
            } catch (e: NullPointerException) {
                Toast.makeText(this, "An error occurred.", Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        findViewById<MaterialButton>(R.id.billed_yearly).setOnClickListener {
            try {
                SubscriptionHelper.startAnnuallySubscription(this)
            } catch (e: NullPointerException) {
                Toast.makeText(this, "An error occurred.", Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }


        // Both close icons take the same path as the system back button, including the
        // confirmation dialog.
        findViewById<ImageView>(R.id.close).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.close2).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // While the loading overlay is visible, back leaves directly with no dialog.
        if (findViewById<ConstraintLayout>(R.id.loading).visibility != View.VISIBLE) {
            AlertDialog.Builder(this)
                .apply {
                    setTitle("Are you sure?")
                    setMessage(closeSubscriptionScreenMessage)
                    // Cancel dismisses the dialog and then runs the normal back action, so the
                    // screen still closes.
                    setNegativeButton("Cancel") { dialog, which ->
                        dialog.dismiss()
                        super.onBackPressed()
                    }
                    // The positive button starts the yearly purchase and then finishes the
                    // activity without waiting for the outcome.
                    setPositiveButton("Go Premium!") { dialog, which ->
                        SubscriptionHelper.startAnnuallySubscription(this@SubscriptionActivity)
                        dialog.dismiss()
                        finish()
                    }
                }.create().show()
        } else
            super.onBackPressed()
    }
}
