/*
 * Exposes methods that the page's JavaScript calls to show ads and recolour the system bars. Calls
 * arrive on a WebView background thread, so each method moves its work to the UI thread with
 * runOnUiThread before touching views or ads. The context passed in must be the MainActivity,
 * since every method casts it. showInterstitialAd works with MainActivity's ad listener through
 * the interstitialAdRequestedByWebView flag.
 */
package com.solrorix

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

class OtmAndroidBridge
/** Instantiate the interface and set the context  */
internal constructor(private val mContext: Context, private val interstitialAd: InterstitialAd) {

    @JavascriptInterface
    fun showInterstitialAd() {
        val mainActivity: MainActivity = mContext as MainActivity

        mainActivity.runOnUiThread {
            // Verify if the ad is loaded
            if (interstitialAd.isLoaded) {
                interstitialAd.show()
                mainActivity.interstitialAdRequestedByWebView = false
            } else {
                // No ad yet: the flag makes MainActivity's onAdLoaded show it once loading
                // finishes.
                mainActivity.interstitialAdRequestedByWebView = true
            }
        }
    }

    @JavascriptInterface
    fun enableBottomAd() {
        val mainActivity: MainActivity = mContext as MainActivity

        mainActivity.runOnUiThread {
            // Initialize the Banner Ad
            val adView = AdView(mainActivity)

            // Make the ad container visible and put the ad view in place of any earlier one
            val adContainerLayout = mainActivity.findViewById<ConstraintLayout>(R.id.adContainer)
            adContainerLayout.visibility = View.VISIBLE
            adContainerLayout.removeAllViews()
            adContainerLayout.addView(adView)

            adView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
            // Unit ID and size must be set before loadAd; the width comes from
            // MainActivity.getAdSize.
            adView.setAdSize(mainActivity.getAdSize())

            val adRequest = AdRequest.Builder().build()

            adView.loadAd(adRequest)
        }
    }

    @JavascriptInterface
    fun disableBottomAd() {
        val mainActivity: MainActivity = mContext as MainActivity

        mainActivity.runOnUiThread {
            val adContainerLayout = mainActivity.findViewById<ConstraintLayout>(R.id.adContainer)

            // Hide the container and remove the ad view
            adContainerLayout.visibility = View.GONE
            adContainerLayout.removeAllViews()
        }
    }

    @JavascriptInterface
    fun changeStatusBarColor(hexColor: String) {
        (mContext as MainActivity).runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Drawing system bar backgrounds and clearing translucency are needed for
                // statusBarColor to take effect.
                mContext.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                mContext.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException for text it cannot parse.
                mContext.window.statusBarColor = Color.parseColor(hexColor)
            }
        }
    }

    @JavascriptInterface
    fun changeNavigationBarColor(hexColor: String) {
        (mContext as MainActivity).runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Takes the same colour format as changeStatusBarColor; no window flags are
                // changed here.
                mContext.window.navigationBarColor = Color.parseColor(hexColor)
            }
        }
    }
}
