// Stand-in switch for the User Messaging Platform (not served by any registry): no consent server is
// reached. Consent is not required and no form is available unless a test's own call sets
// ConsentStandIn.required = true; the app never sets it. Then consent is required, a form loads,
// and showing it counts in formsShown and reports it dismissed without an error (posted to the
// main looper).
package com.google.android.ump

object ConsentStandIn {
    /** Read at each call: true makes consent required and a consent form available. */
    @JvmStatic
    var required: Boolean = false

    /** How many times a consent form was shown. */
    @JvmStatic
    var formsShown: Int = 0
}
