/*
 * Robolectric tests of how MainActivity runs its WebView. They cover loading the configured
 * environment, showing progress, checking the web app's version against a local HTTP server, and
 * switching cache mode with the network. They also cover routing outside links to
 * ExternalLinksActivity and the bridge's platform and version answers. Page and network callbacks
 * are called directly on the clients the activity installed.
 */
package com.pelreto.android

import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.pelreto.android.ui.screens.links.ExternalLinksActivity
import com.pelreto.android.util.CURRENT_ENV_KEY
import com.pelreto.android.util.EXTERNAL_LINK
import com.pelreto.android.util.getSharedPreferences
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsTheEnvironmentAndShowsProgressWhileAPageLoads() {
        val activity = startMainActivity().get()
        // Runs the work queued during start before checking.
        shadowOf(Looper.getMainLooper()).idle()

        // Starting both stores LOCAL_ENV as the current environment and loads it.
        assertEquals(LOCAL_ENV, activity.getSharedPreferences().getString(CURRENT_ENV_KEY, null))
        assertEquals(LOCAL_ENV, shadowOf(activity.webView).lastLoadedUrl)
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        val client = activity.webView.webViewClient
        client.onPageStarted(activity.webView, LOCAL_ENV, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        client.onPageFinished(activity.webView, LOCAL_ENV)
        assertEquals(View.GONE, progressBar.visibility)
        client.onPageStarted(activity.webView, LOCAL_ENV, null)
        // An error after a start hides the bar, just as a finish does.
        client.onReceivedError(activity.webView, request(LOCAL_ENV), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        })
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun newWebAppVersionIsStoredAndClearsTheCache() {
        val requests = mutableListOf<String>()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request path is recorded and answered with version 2.0.
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val body = """{"version":"2.0"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // Like PROD, the URL ends with a slash.
            val env = "http://127.0.0.1:${server.address.port}/"
            val activity = startMainActivity(env = env).get()
            shadowOf(Looper.getMainLooper()).idle()
            // The version check completes asynchronously. The test therefore polls for up to ten
            // seconds, idling the main looper each time so posted results run.
            val deadline = System.currentTimeMillis() + 10_000
            while (!shadowOf(activity.webView).wasClearCacheCalled() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }

            assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
            // Only one request: the slash-ended URL plus app.json gives /app.json rather than a
            // doubled slash.
            assertEquals(listOf("/app.json"), requests)
            // A new version is stored as a string under wep_app_version, the cache is cleared, and
            // the loaded page stays the environment itself.
            assertEquals("2.0", activity.getSharedPreferences().getString("wep_app_version", null))
            assertEquals(env, shadowOf(activity.webView).lastLoadedUrl)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun losingAndRegainingTheNetworkTellsThePageAndSwitchesTheCache() {
        val activity = startMainActivity().get()
        val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)
        // single() also proves the activity registered exactly one network callback.
        val callback = shadowOf(connectivityManager).networkCallbacks.single()

        callback.onLost(ShadowNetwork.newInstance(1))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("detail: 'unreachable'"))
        // Offline the WebView prefers its cache; once the network returns it loads normally again.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.webView.settings.cacheMode)

        callback.onAvailable(ShadowNetwork.newInstance(1))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("detail: 'reachable'"))
        assertEquals(WebSettings.LOAD_DEFAULT, activity.webView.settings.cacheMode)
    }

    @Test
    fun outsideLinkOpensTheExternalLinksActivityAndPagesOfTheEnvironmentDoNot() {
        val activity = startMainActivity().get()
        val client = activity.webView.webViewClient

        // false lets the WebView itself load the environment's own page
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$LOCAL_ENV/profile")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // true means the WebView does not load the outside page; the activity opens it in
        // ExternalLinksActivity instead.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/terms")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ExternalLinksActivity::class.java.name, started.component!!.className)
        assertEquals("https://example.org/terms", started.getStringExtra(EXTERNAL_LINK))
        val external = Robolectric.buildActivity(ExternalLinksActivity::class.java, started).setup().get()
        // The content view's first child is the WebView the activity set as its whole content.
        val webView = external.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals("https://example.org/terms", shadowOf(webView as android.webkit.WebView).lastLoadedUrl)

        // A new window that the page opens follows the same rule.
        val chromeClient = shadowOf(activity.webView).webChromeClient
        // A fake new-window WebView. Its handler lets the message be sent, and
        // requestFocusNodeHref fills in the url the new window should point at.
        fun openWindow(url: String) = chromeClient.onCreateWindow(object : android.webkit.WebView(activity) {
            override fun getHandler() = Handler(Looper.getMainLooper())
            override fun requestFocusNodeHref(hrefMsg: Message?) = hrefMsg!!.data.putString("url", url)
        }, false, true, null)
        assertTrue(openWindow("https://example.org/offer"))
        assertEquals("https://example.org/offer", shadowOf(activity).nextStartedActivity.getStringExtra(EXTERNAL_LINK))
        // An outside window leaves the main WebView on the environment.
        assertEquals(LOCAL_ENV, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(openWindow("$LOCAL_ENV/help"))
        // A window inside the environment loads in the main WebView instead of opening another
        // screen.
        assertEquals("$LOCAL_ENV/help", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun bridgeAnswersPlatformAndVersion() {
        val bridge = startMainActivity().get().bridge
        assertTrue(bridge.isAndroid())
        assertEquals("9.0.0", bridge.version())
    }

    /**
     * A minimal main-frame GET request with a gesture, enough for the client's URL checks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
