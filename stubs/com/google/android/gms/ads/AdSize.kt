// Stand-in for the Google Mobile Ads SDK: no ad server is reached; see README.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Height is fixed at 50 and the context ignored; the SDK derives an adaptive height from
         * the device.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}
