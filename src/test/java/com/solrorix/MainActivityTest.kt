/*
 * Drives MainActivity through a Robolectric controller and the shadows of its WebView, activity
 * and application, calling the WebView clients and the JavaScript bridge directly instead of
 * loading pages. Answers are gathered as text in one list, and asserts placed around idle()
 * separate what happens at once from work posted to the main looper.
 */
package com.solrorix

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Expected first load; a link to a foreign host also lands here.
     */
    private val home = "https://transit-app.example/-app/inicio?client=android&androidClientVersionCode=18"
    /**
     * Built but not created, so each test picks setup(), create() or recreate(); JUnit gives every
     * test a fresh instance and controller.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Getters, not stored values, so after recreate() they reach the new activity and its WebView.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webview)
    /**
     * The object registered under that JavaScript name; tests call it as page script would, with
     * no page loaded.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("otmAndroidBridge") as OtmAndroidBridge
    /**
     * Each callback answer appended as text, in order, so one equality check covers values and
     * count.
     */
    private val answers = mutableListOf<String>()

    /**
     * Runs tasks posted to the main looper, such as the stub ads' loads and AlertDialog button
     * clicks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sets the location grant and switch through shadows, then asks the chrome client as the
     * WebView would for origin.
     */
    private fun askLocation(granted: Boolean, locationOn: Boolean, origin: String = "https://transit-app.example") {
        val app = shadowOf(activity.application)
        if (granted) app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        else app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLocationEnabled(locationOn)
        // The lambda's origin shadows the argument: it is the origin MainActivity passes back, so
        // each record shows what the activity answered for.
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(origin) { origin, allow, retain ->
            answers += "$origin $allow $retain"
        }
    }

    /**
     * Null when no dialog has been shown in this test; the cast assumes the latest dialog is an
     * AlertDialog.
     */
    private fun locationPrompt() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun startsOnTheHomePageWithTheBridgeAndDestroysTheWebView() {
        controller.setup()
        val shadow = shadowOf(webView)
        assertEquals(home, shadow.lastLoadedUrl)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), activity.window.navigationBarColor)
        val settings = webView.settings as RoboWebSettings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.geolocationEnabled)
        assertTrue(shadow.getJavascriptInterface("otmAndroidBridge") is OtmAndroidBridge)
        controller.destroy()
        assertTrue(shadow.wasDestroyCalled())
    }

    @Test
    fun aLinkOpensItsPageAndALinkToAnotherSiteTheHomePage() {
        // A null expectation means the link itself loads: an app-host path loads as is, while a
        // foreign host falls back to home.
        for ((url, page) in listOf("https://transit-app.example/-app/ruta/42" to null, "https://other.example/" to home)) {
            val link = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup()
            assertEquals(page ?: url, shadowOf(link.get().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        }
    }

    @Test
    fun pagePermissionsAreGrantedToTheAppOriginOnly() {
        controller.setup()
        // Http on the same host is denied too, so the scheme counts as well as the host.
        for (origin in listOf("https://transit-app.example", "http://transit-app.example", "https://other.example")) {
            shadowOf(webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answers += "grant $origin ${resources[0]}" }
                override fun deny() { answers += "deny $origin" }
            })
        }
        assertEquals(listOf("grant https://transit-app.example ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}",
            "deny http://transit-app.example", "deny https://other.example"), answers)
    }

    @Test
    fun geolocationIsAnsweredAtOnceWhenGrantedAndPromptsWhenLocationIsOff() {
        controller.setup()
        askLocation(granted = true, locationOn = true)
        // A foreign origin is refused at once even with permission granted and location off, and
        // raises no prompt.
        askLocation(granted = true, locationOn = false, origin = "https://other.example/")
        assertEquals(listOf("https://transit-app.example true false", "https://other.example/ false false"), answers)
        assertNull(locationPrompt())
        askLocation(granted = true, locationOn = false)
        assertEquals(3, answers.size)
        assertTrue(locationPrompt()!!.isShowing)
    }

    @Test
    fun geolocationAsksForThePermissionAndAnswersOnceChosen() {
        controller.setup()
        askLocation(granted = false, locationOn = false)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(3, asked.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertTrue(answers.isEmpty())
        // A denial answers the pending origin with false false and raises no prompt.
        activity.onRequestPermissionsResult(3, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("https://transit-app.example false false"), answers)
        assertNull(locationPrompt())
        // A later grant with the same code answers again, true false, and with location off raises
        // the settings prompt.
        activity.onRequestPermissionsResult(3, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("https://transit-app.example false false", "https://transit-app.example true false"), answers)
        assertTrue(locationPrompt()!!.isShowing)
        // The recreated activity holds no pending request, so this result adds nothing and answers
        // stays at 2.
        controller.recreate()
        activity.onRequestPermissionsResult(3, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, answers.size)
    }

    @Test
    fun locationPromptOpensTheSettingsOrCloses() {
        controller.setup()
        activity.showLocationSettingsPrompt()
        locationPrompt()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // AlertDialog delivers button clicks through a Handler message, so the click only takes
        // effect once the looper is idled.
        idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.showLocationSettingsPrompt()
        val prompt = locationPrompt()!!
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(prompt.isShowing)
        // nextStartedActivity removes what it returns, so the settings intent taken above no
        // longer counts and null means the negative button started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        controller.setup()
        val shadow = shadowOf(webView)
        shadow.pushEntryToHistory(home)
        shadow.pushEntryToHistory("https://transit-app.example/-app/ruta/42")
        // Both halves are sent because Activity handles back on key up only after tracking the
        // matching key down.
        fun back() {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        back()
        // One goBack, then the count stays 1: the second press finishes instead.
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        back()
        assertEquals(1, shadow.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePageRecoloursTheSystemBars() {
        controller.setup()
        bridge.changeStatusBarColor("#112233")
        bridge.changeNavigationBarColor("#445566")
        assertEquals(Color.parseColor("#112233"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#445566"), activity.window.navigationBarColor)
    }

    @Test
    fun siteLinksStayInTheAppAndOtherWebLinksOpenInTheBrowser() {
        controller.setup()
        val client = shadowOf(webView).webViewClient
        // Whatever the host, an internal-target marker in the query or path keeps the URL in the
        // WebView.
        val site = listOf("https://transit-app.example/-app/ruta/42", "https://other.example/?target=internal", "http://other.example/otInternalTarget")
        for (url in site) assertFalse(url, client.shouldOverrideUrlLoading(webView, url))
        assertNull(shadowOf(activity).nextStartedActivity)
        for (url in listOf("https://other.example/", "https://transit-app.example/?otExternalTarget")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val browser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals(url, browser.dataString)
        }
        // From here an unresolvable intent makes startActivity throw ActivityNotFoundException;
        // the call still returns true.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"))
    }

    @Test
    fun appLinksStartTheirAppAndUnhandledOnesKeepThePage() {
        controller.setup()
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+34600000000"))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, call.action)
        assertEquals("tel:+34600000000", call.dataString)
        // Parsing takes action and package from the fragment and puts its scheme in place of
        // intent, keeping the rest of the URI as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;action=com.example.SCAN;package=com.example.scanner;end"))
        val scan = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.SCAN", scan.action)
        assertEquals("zxing://scan/", scan.dataString)
        assertEquals("com.example.scanner", scan.`package`)
        shadowOf(activity.application).checkActivities(true)
        // Neither link resolves now, yet both count as handled, since IntentUtility returns true
        // for any non-null url.
        assertTrue(client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=hola"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent:#Intent;action"))
        // The cast picks the String overload, which null alone could not choose between; a null
        // url is not handled.
        assertFalse(client.shouldOverrideUrlLoading(webView, null as String?))
    }

    @Test
    fun anInterstitialShowsWhenRequestedAndTheNextLoadsOnceClosed() {
        controller.create()
        bridge.showInterstitialAd()
        // The flag marks a pending request: it stays set until idle() runs the stub's posted load,
        // the ad shows and it clears.
        assertTrue(activity.interstitialAdRequestedByWebView)
        idle()
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        assertFalse(activity.interstitialAdRequestedByWebView)
        // Back cancels the dialog, whose dismiss unloads the ad and calls onAdClosed; idle() runs
        // the next posted load, so the second request shows at once.
        first.onBackPressed()
        idle()
        assertFalse(first.isShowing)
        bridge.showInterstitialAd()
        val next = ShadowDialog.getLatestDialog()
        assertNotSame(first, next)
        assertTrue(next.isShowing)
    }

    @Test
    fun theBottomBannerIsAsWideAsTheScreenUntilDisabled() {
        controller.setup()
        bridge.enableBottomAd()
        idle()
        val container = activity.findViewById<ConstraintLayout>(R.id.adContainer)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(1, container.childCount)
        assertEquals(activity.resources.displayMetrics.widthPixels, (container.getChildAt(0) as AdView).width)
        bridge.disableBottomAd()
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
    }
}
