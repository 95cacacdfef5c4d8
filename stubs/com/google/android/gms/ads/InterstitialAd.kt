// Stand-in for the Google Mobile Ads SDK: no ad server is reached; a loaded ad shows
// as a plain full-screen placeholder that a tap or the back key closes; see README.
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /**
     * Ignores the request and always succeeds on the next main-looper turn; the SDK fetches over
     * the network and can fail.
     */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(adPlaceholder(context, Color.rgb(55, 71, 79), Color.WHITE).apply {
            textSize = 48f
            setOnClickListener { dialog.dismiss() }
        })
        dialog.setOnDismissListener {
            isLoaded = false
            adListener?.onAdClosed()
        }
        dialog.show()
    }
}
