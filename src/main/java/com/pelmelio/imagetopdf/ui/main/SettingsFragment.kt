/*
 * Hosts the settings screen. The outer fragment inflates a container layout and fills it with a
 * new SettingsInnerFragment through its child fragment manager, first on view creation and again
 * on every onFragmentSelected call while attached. The inner fragment builds the preference tree
 * from an XML resource and wires each entry. One entry clears the PDF folder after a confirmation
 * dialog and a permission check. Others open the privacy and terms links in WebViewActivity, open
 * a store page, or open the ads consent form. The ads category is shown only when a consent form
 * is available, and a switch is kept in step with PelsaNexBar.
 */
package com.pelmelio.imagetopdf.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.pelmelio.imagetopdf.R
import com.pelsanex.framework.ads.AdsConsent
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.notificationBar.PelsaNexBar
import com.pelsanex.framework.ui.PelsaNexFragment
import com.pelsanex.framework.ui.activities.WebViewActivity
import com.pelsanex.framework.utils.Utils
import java.io.File

class SettingsFragment : PelsaNexFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    override fun onFragmentSelected() {
        super.onFragmentSelected()
        // childFragmentManager throws when the fragment is not attached, so a selection that
        // arrives while detached is ignored.
        if (isAdded) setupUI()
    }

    /**
     * Replacing the fragment rather than reusing it rebuilds the whole preference screen, so the
     * switch state is read again from PelsaNexBar on each selection.
     */
    private fun setupUI() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fl_settings, SettingsInnerFragment())
        fragmentTransaction.commit()
    }

    class SettingsInnerFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)

            val empty_folder = findPreference<Preference>("empty_folder")
            empty_folder?.setOnPreferenceClickListener {
                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(requireContext())

                alertDialog.setMessage("Delete all PDFs?")

                alertDialog.setPositiveButton("Yes"
                ) { dialog, which ->

                    if (ContextCompat.checkSelfPermission(
                            requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Without write permission nothing is deleted, and the user is only told
                        // to grant it.
                        Toast.makeText(
                            requireContext(),
                            "Please allow storage permission in settings",
                            Toast.LENGTH_LONG
                        ).show()
                        // This returns from the button lambda only, so the dialog simply closes.
                        return@setPositiveButton
                    }

                    // This is the same app-specific "PDFfiles" directory that
                    // PDFConvert.createPdfFile writes to; the !! throws when getExternalFilesDir
                    // returns null because external storage is unavailable.
                    val folder =
                        File(requireContext().getExternalFilesDir("PDFfiles")!!.absoluteFile.toString())
                    if (folder.exists() && folder.isDirectory) {
                        val list: Array<String>? = folder.list()
                        // Only direct entries are deleted, by name, and nested folders are not
                        // descended into.
                        for (i in list!!.indices) {
                            val myFile = File(folder, list[i])
                            myFile.delete()
                        }
                    }

                    Toast.makeText(requireContext(), "Files deleted!", Toast.LENGTH_LONG).show()
                }

                alertDialog.setNegativeButton("No", null)

                alertDialog.show()
                // Returning true marks the click as handled.
                true
            }

            val privacy_policy = findPreference<Preference>("privacy_policy")
            privacy_policy?.setOnPreferenceClickListener {
                val intent = Intent(requireContext(), WebViewActivity::class.java)
                intent.putExtra("link", PelsaNexConfig.privacyPolicyLink)
                startActivity(intent)
                true
            }

            val terms_of_use = findPreference<Preference>("terms_of_use")
            terms_of_use?.setOnPreferenceClickListener {
                val intent = Intent(requireContext(), WebViewActivity::class.java)
                intent.putExtra("link", PelsaNexConfig.termsOfUseLink)
                startActivity(intent)
                true
            }

            val more_apps = findPreference<Preference>("more_apps")
            more_apps?.setOnPreferenceClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")
                startActivity(intent)
                true
            }

            // The callback supplies a Boolean, so the whole ads category is hidden when no consent
            // form can be shown.
            AdsConsent.isConsentFormAvailable(requireActivity()) {
                val ads_category = findPreference<PreferenceCategory>("ads_category")
                ads_category?.isVisible = it
            }

            val personalized_ads = findPreference<Preference>("personalized_ads")
            personalized_ads?.setOnPreferenceClickListener {
                AdsConsent.openConsentForm(requireActivity())
                true
            }

            val pelsanex_bar = findPreference<SwitchPreferenceCompat>("pelsanex_bar")
            pelsanex_bar?.let {
                // The switch state is read from PelsaNexBar instead of the stored preference value,
                // so the two stay in step.
                it.isChecked = PelsaNexBar.isEnabled(requireContext())
                // Returning true lets the preference store the new value as well.
                it.setOnPreferenceChangeListener { preference, newValue ->
                    PelsaNexBar.setEnabled(requireContext(), newValue as Boolean)
                    true
                }
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // A 100 dp bottom padding, with clipToPadding off, lets the last rows scroll above the
            // bottom edge while the list still draws into the padded area.
            val paddingInPx = Utils.toPx(100f, requireContext()).toInt()
            listView.setPadding(0, 0, 0, paddingInPx)
            listView.clipToPadding = false
        }
    }
}
