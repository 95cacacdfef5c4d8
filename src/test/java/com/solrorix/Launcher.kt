/*
 * One method builds MainActivity through Robolectric's controller, whose setup() runs create,
 * start, resume and visible before returning, then reads from the WebView's shadow the last URL
 * passed to loadUrl.
 */
package com.solrorix

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Starts the app in Robolectric, its host here, as the launcher does, or as a link with -Durl=URL;
// prints the URL that the WebView loaded. Not a test: it runs only when named (see README).
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        // Without the property the elvis falls back to an ACTION_MAIN intent in the LAUNCHER
        // category.
        val intent = System.getProperty("url")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println(shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
