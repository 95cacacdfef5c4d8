// Stand-in for the Google Mobile Ads SDK: no ad server is reached; see README.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /**
     * Runs the listener at once with no status; the SDK initializes asynchronously and passes one.
     */
    fun initialize(context: Context, listener: () -> Unit) = listener()
}
