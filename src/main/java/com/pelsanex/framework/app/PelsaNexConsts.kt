/*
 * Supplies in-app defaults for the Firebase Remote Config keys the framework reads, so a read
 * returns these values when no fetched value has been activated. The values are written into the
 * shared map in PelsaNexConfig and the whole map is then handed to Remote Config.
 */
package com.pelsanex.framework.app

import com.pelsanex.framework.firebase.UpdateChecker
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object PelsaNexConsts {

   /**
    * Fills the shared PelsaNexConfig.remoteConfigDefaults map, so keys put there elsewhere are
    * passed on too and repeated calls overwrite the same keys.
    */
   fun FirebaseRemoteConfig.setDefaults() {
       val defaults = PelsaNexConfig.remoteConfigDefaults
       // Both version keys default to the installed version code, so UpdateChecker finds it
       // neither below the required nor below the newest version (for example 42 < 42 is false)
       // and goes straight to onDone. Touching UpdateChecker here also reads appVersion, which
       // needs PelsaNexApplication.instance to be set already.
       defaults["required_version"] = UpdateChecker.appVersion
       defaults["newest_version"] = UpdateChecker.appVersion
       defaults["interstitial_at_startup_on_first_open"] = false
       defaults["interstitial_at_startup_per_day"] = 3
       defaults["skip_interstitials_at_startup_per_day"] = 0
       defaults["interstitial_cooldown"] = 35
       defaults["rate_app_on_session"] = 5
       defaults["rate_app_on_day"] = 3
       defaults["resume_dialog_freq_mins"] = 10
       defaults["smart_banners"] = true
       defaults["show_banner"] = true
       defaults["icon_ad"] = true
       defaults["promote_premium"] = false
       defaults["install_source_survey"] = false
       defaults["people_joined_subscription"] = "4,258"
       defaults["splash_skip_if_no_ad"] = true

       // The returned Task is not awaited, so this call returns before the defaults are in place.
       setDefaultsAsync(defaults)
   }

}
