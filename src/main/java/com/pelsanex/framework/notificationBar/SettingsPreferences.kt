/*
 * Hosts the preference screen whose "pelsanex_bar" switch turns the notification bar on and off.
 * onCreate places SettingsInnerFragment in the pelsanex_settings container. The fragment loads
 * settings_preferences, sets the switch from PelsaNexBar.isEnabled and passes each change to
 * PelsaNexBar.setEnabled.
 */
package com.pelsanex.framework.notificationBar

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import com.pelsanex.framework.R

class SettingsPreferences : AppCompatActivity()
{
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.fragment_settings_preferences)

		// The replace runs on every onCreate, including after the activity is recreated, so the
		// container always ends up holding a fresh fragment.
		val transaction = supportFragmentManager.beginTransaction()
		transaction.replace(R.id.pelsanex_settings,
			SettingsPreferences.SettingsInnerFragment()
		)
		transaction.commit()
	}

	class SettingsInnerFragment : PreferenceFragmentCompat()
	{
		override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
			setPreferencesFromResource(R.xml.settings_preferences, rootKey)
			findPreference<SwitchPreferenceCompat>("pelsanex_bar")?.apply {
				// The switch is seeded from PelsaNexBar's flag, so it reflects changes made
				// elsewhere, such as through the "calconbar" link.
				isChecked = PelsaNexBar.isEnabled(requireContext())
				onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
					override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
						// newValue comes from the switch, so the Boolean cast holds; returning
						// true lets the switch store and show its new state.
						PelsaNexBar.setEnabled(requireContext(),newValue as Boolean)
						return true
					}
				}
			}
		}

		override fun onDestroyView() {
			super.onDestroyView()
		}
	}
}
