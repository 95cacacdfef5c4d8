/*
 * Hosts the app's web client in a full-screen WebView and connects it to native features. onCreate
 * sets up interstitial ads and the WebView settings. It also installs a client that decides which
 * links stay in the WebView and which go to other apps, and a chrome client that answers the
 * page's media and location requests. Location prompts that must wait for the runtime permission
 * are parked in two fields and finished in onRequestPermissionsResult. The page drives ads through
 * the JavaScript bridge, which shares the interstitialAdRequestedByWebView flag with the ad
 * listener set up here.
 */
package com.solrorix

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate and destroyed in onDestroy; every other method assumes onCreate has
     * already run.
     */
    private lateinit var myWebView: WebView
    /**
     * Set only when a location prompt has to wait for the runtime permission, together with
     * webViewLocationOrigin; onRequestPermissionsResult checks isInitialized because it may never
     * have been set.
     */
    private lateinit var webViewLocationCallback: GeolocationPermissions.Callback
    private lateinit var webViewLocationOrigin: String
    /**
     * Set true by the bridge when the page asks for an interstitial that has not loaded yet; the
     * ad listener shows the ad as soon as it loads and clears the flag.
     */
    var interstitialAdRequestedByWebView = false

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView's native resources; the WebView must not be used after this.
        myWebView.destroy()
    }

    fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = outMetrics.widthPixels.toFloat()

        // Converts pixels to density-independent pixels and drops the fraction: 1080 px at density
        // 2.75 gives 392.7, so the banner is asked for 392 dp wide.
        val adWidth = (adWidthPixels / density).toInt()

        // Return the optimal size depends on the current orientation and the desired width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Hides the action bar so the page fills the screen; the !! expects the theme to supply
        // one.
        supportActionBar!!.hide()

        // Set the navigation bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this) {}

        // Las páginas web pueden solicitar intertiales desde el puente de javaScript, se cargan y se muestran
        // según lo que se indique desde la página web.
        val interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        // The first ad is requested at once, so it is usually ready by the time the page asks for
        // it.
        interstitialAd.loadAd(AdRequest.Builder().build())

        interstitialAd.adListener = object: AdListener() {
            override fun onAdClosed() {
                // Reloads after every close, so a later request from the page finds a fresh ad
                // ready.
                interstitialAd.loadAd(AdRequest.Builder().build())
            }

            override fun onAdLoaded() {
                // Shows only if the page asked while no ad was loaded; a load nobody waited for
                // stays ready for the bridge's isLoaded check.
                if (interstitialAdRequestedByWebView) {
                    interstitialAd.show()
                    interstitialAdRequestedByWebView = false
                }
            }
        }

        myWebView = findViewById(R.id.webview)
        val mWebSettings = myWebView.settings

        //enable Java script
        mWebSettings.javaScriptEnabled  = true
        // Lets scripts open windows without a user gesture.
        mWebSettings.javaScriptCanOpenWindowsAutomatically = true

        mWebSettings.domStorageEnabled = true
        mWebSettings.databaseEnabled = true
        mWebSettings.setAppCacheEnabled(true)
        mWebSettings.cacheMode = WebSettings.LOAD_DEFAULT

        // Together with useWideViewPort, the page is laid out at its viewport width and zoomed out
        // to fit the screen.
        mWebSettings.loadWithOverviewMode = true
        mWebSettings.useWideViewPort = true
        mWebSettings.builtInZoomControls = true
        mWebSettings.setGeolocationEnabled(true)

        myWebView.webViewClient = (object : WebViewClient() {
            // Returning false lets the WebView load the URL itself, and true means the app handled
            // it. Because && binds tighter than ||, a web link stays when it is on the app's host
            // and lacks otExternalTarget, or when it contains target=internal or otInternalTarget
            // anywhere, whatever its host. So a link to another site carrying target=internal
            // stays, while an app-host link with otExternalTarget opens outside.
            override fun shouldOverrideUrlLoading(mWebView: WebView, urlString: String?): Boolean {
                // Si el usuario activa el parámetro de targetInternal se mantienen en la página
                if (
                    urlString != null && (urlString.startsWith("http://") || urlString.startsWith("https://")) &&
                    (URL(urlString).host == "transit-app.example" && !urlString.contains("otExternalTarget") ||
                    urlString.contains("target=internal") || urlString.contains("otInternalTarget"))
                ) {
                    return false
                } else {
                    // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs

                    // En la webapp se pueden hacer targetExternal para que las url se abran en el navegador.
                    if (urlString != null && (urlString.startsWith("http://") || urlString.startsWith("https://"))) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }

                        // Consumed even when no app could open the link, so the WebView never
                        // loads it.
                        return true
                    } else {
                        // Non-web schemes go to IntentUtility, and its result decides whether the
                        // WebView still tries to load the URL.
                        return IntentUtility.startIntentActivity(this@MainActivity, urlString)
                    }
                }
            }
        })

        myWebView.webChromeClient = object: WebChromeClient(){
            override fun onPermissionRequest(request: PermissionRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only https pages on the app's own host get every resource they ask for; any
                    // other origin is refused.
                    if (isAppOrigin(request.origin)) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // The page withdrew the request: nothing is left to grant.
            }

            private fun isAppOrigin(origin: Uri?): Boolean {
                return origin != null && origin.scheme == "https" && origin.host == "transit-app.example"
            }
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Solo la webapp puede pedir la ubicación.
                if (!isAppOrigin(Uri.parse(origin))) {
                    // Refused without being retained, so the WebView asks again on the next
                    // request from that origin.
                    callback.invoke(origin, false, false)
                    return
                }
                // Verificar que el permiso para compartir la ubicación está dado en el dispositivo.
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Guardamos la información para cuando se conceda el permiso.
                    webViewLocationCallback = callback
                    webViewLocationOrigin = origin

                    // The answer arrives in onRequestPermissionsResult under the same request code
                    // 3; the page's callback stays pending until then.
                    ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 3)
                } else {
                    // The false third argument means the WebView does not remember the grant, so
                    // each page request comes through here again.
                    callback.invoke(origin, true, false)

                    // Verificar que el usuario no ha desactivado la ubicación de su sistema para que no compartamos nada.
                    if (!isLocationEnabled()) {
                        showLocationSettingsPrompt()
                    }
                }
            }
        }

        // Registramos el puente de javaScript
        myWebView.addJavascriptInterface(OtmAndroidBridge(this, interstitialAd), "otmAndroidBridge")

        // A launch link is opened only if it is https on the app's host; any other data, or none,
        // falls back to the start page.
        val webUri = intent?.data
        if (webUri != null && webUri.scheme == "https" && webUri.host == "transit-app.example") {
            myWebView.loadUrl(webUri.toString())
        } else {
            myWebView.loadUrl("https://transit-app.example/-app/inicio?client=android&androidClientVersionCode=18")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Continue with the webpage location query
        when (requestCode) {
            3 -> { // Location
                // If location permission is granted, check if the location setting is enabled.
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    if (!isLocationEnabled()) {
                        showLocationSettingsPrompt()
                    }
                }
                // After a restart no page query is waiting for the answer.
                if (::webViewLocationCallback.isInitialized) {
                    // Answers the page's pending geolocation prompt with the user's choice, again
                    // not remembered by the WebView.
                    webViewLocationCallback.invoke(webViewLocationOrigin, granted, false)
                }
            }
        }
    }

    // Prevent the back-button from closing the app
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Check if the key event was the Back button and if there's history
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (myWebView.canGoBack()) {
                myWebView.goBack()
                return true
            }
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event)
    }

    fun isLocationEnabled(): Boolean {
        val locationManager : LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // From Android P the single system-wide location switch is read; earlier versions check
        // only the GPS provider, so a device with just network location on reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            var enabled : Boolean = false
            try {
                enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (e : Exception) { e.printStackTrace() }
            // Any exception from the provider check leaves the result false.
            return enabled
        }
    }

    fun showLocationSettingsPrompt() {
        // The dialog is not cancelable, so it closes only through one of its buttons; the negative
        // one just dismisses it, while the positive one opens the system location settings.
        AlertDialog.Builder(this)
            .setMessage("La ubicación no está activada en este dispositivo. Actívala en los ajustes del sistema y vuelve a la app.")
            .setPositiveButton("IR A AJUSTES") { _: DialogInterface?, _: Int ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
            .setNegativeButton("Cancelar", null)
            .setCancelable(false)
            .show()
    }
}
