/*
 * Base fragment that gives subclasses Firebase event logging and screen tracking. The analytics
 * instance is obtained only in onViewCreated, so logEvent and logSelect send nothing before then.
 * logSelect first runs the overridable onFragmentSelected hook, then logs a "<ClassName>Opened"
 * event and sets the current screen.
 */
package com.pelsanex.framework.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics

open class PelsaNexFragment : Fragment() {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    open fun onFragmentSelected() {

    }

    fun logSelect() {
        onFragmentSelected()
        logEvent("${this.javaClass.simpleName}Opened")
        firebaseAnalytics?.setCurrentScreen(requireActivity(), this.javaClass.name, null)
    }

    fun logEvent(eventName: String, bundle: Bundle? = Bundle()) =
        firebaseAnalytics?.logEvent(eventName, bundle)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
