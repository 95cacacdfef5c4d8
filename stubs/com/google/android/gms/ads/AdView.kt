// Stand-in for the Google Mobile Ads SDK: no ad server is reached; a loaded banner
// is a plain placeholder of its size; see README.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    private var size = LayoutParams(0, 0)

    fun setAdSize(adSize: AdSize) {
        val density = resources.displayMetrics.density
        size = LayoutParams((adSize.width * density).toInt(), (adSize.height * density).toInt())
    }

    /**
     * Ignores the request and fetches no ad, unlike the SDK; it posts a placeholder of the set
     * size.
     */
    fun loadAd(request: AdRequest) {
        post { addView(adPlaceholder(context, Color.rgb(255, 193, 7), Color.BLACK), size) }
    }
}

internal fun adPlaceholder(context: Context, background: Int, textColor: Int) = TextView(context).apply {
    text = "Ad"
    gravity = Gravity.CENTER
    setBackgroundColor(background)
    setTextColor(textColor)
}
