// Stand-in for the Google Mobile Ads SDK: no ad server is reached; see README.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
}
