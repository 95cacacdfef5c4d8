/*
 * Opens a link in whichever app handles it: an intent: URI is parsed back into the Intent it
 * encodes, and anything else becomes ACTION_VIEW on its Uri.
 */
package com.solrorix

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URISyntaxException

object IntentUtility {

    // Abre con su app los enlaces que no son páginas web (tel:, mailto:, intent: …).
    fun startIntentActivity(context: Context, url: String?): Boolean {
        if (url == null) {
            return false
        }
        try {
            val intent = if (url.startsWith("intent:")) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
        // Any non-null url gives true, even when no activity resolves or parsing fails; only null
        // gives false.
        return true
    }
}
