// Stand-in for the Google Mobile Ads SDK initialization status (not served by any registry):
// carries nothing.
package com.google.android.gms.ads.initialization

class InitializationStatus
