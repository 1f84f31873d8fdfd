/*
 * Configures a WebView that hosts the web app and reacts to what happens inside it. Links outside
 * the stored environment open in an external activity, file-chooser requests go to an image
 * picker, and page load events reach the loading listener. setupWebView must run first, because it
 * applies the settings, exposes the JavaScript bridge and installs the clients.
 * imageUploadCallback is shared state: onShowFileChooser sets it, and uploadProfileImage completes
 * and clears it. loadCurrentEnv also starts a background check of app.json whose version decides
 * whether the cache is cleared and the page loaded again.
 */
package com.pelreto.android.ui.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import com.badoo.mobile.util.WeakHandler
import com.pelreto.android.configuration.CURRENT_ENV_URL
import com.pelreto.android.ui.Router
import com.pelreto.android.ui.webview.javascript.connectionChangeEvent
import com.pelreto.android.ui.webview.javascript.JavascriptHelper
import com.pelreto.android.ui.webview.javascript.JavascriptListener
import com.pelreto.android.util.CURRENT_ENV_KEY
import com.pelreto.android.util.ImagePickerLauncher
import com.pelreto.android.util.ImageUtil
import com.pelreto.android.util.getSharedPreferences
import com.pelreto.android.util.isNetworkAvailable
import com.pelreto.android.util.put

import java.io.File
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

import timber.log.Timber

class WebViewHelper(val webView: WebView, val webViewPageLoadingListener: WebViewPageLoadingListener, private val javascriptListener: JavascriptListener, private val imagePickerLauncher: ImagePickerLauncher) {

    /**
     * Callback handed over by onShowFileChooser, completed with the picked image
     */
    var imageUploadCallback: ValueCallback<Array<Uri>>? = null

    fun updateNetworkConnectionStatus(status: String) {
        // Posting runs the script on the WebView's UI thread, so callers may invoke this from any
        // thread.
        webView.post {
            webView.evaluateJavascript(connectionChangeEvent(status), null)
        }
    }

    fun evaluateJavascriptEvent(event: String) {
        webView.post {
            webView.evaluateJavascript(event, null)
        }
    }

    fun forceCacheIfOffline(isNetworkAvailable: Boolean) {
        // When offline, LOAD_CACHE_ELSE_NETWORK lets previously cached pages render instead of
        // failing.
        webView.settings.cacheMode = if (isNetworkAvailable) WebSettings.LOAD_DEFAULT
        else WebSettings.LOAD_CACHE_ELSE_NETWORK
    }

    /**
     * Both paths answer the pending chooser callback once and then clear it, so a later chooser
     * request starts fresh.
     */
    fun uploadProfileImage(context: Context, imageUri: Uri?) {
        if (imageUri == null) {
            imageUploadCallback?.onReceiveValue(null)
            imageUploadCallback = null
            return
        }

        // An empty path means compression produced no file, and the callback then receives null.
        val imagePath = ImageUtil.compressImageFromUri(context, imageUri)
        imageUploadCallback?.onReceiveValue(if (imagePath.isNotEmpty()) arrayOf(Uri.fromFile(File(imagePath))) else null)
        imageUploadCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavaScriptInterface")
    fun setupWebView(context: Context) {
        /**
         * Set accept cookies property
         */
        CookieManager.getInstance().setAcceptCookie(true)

        /**
         * Get settings
         */
        val settings = webView.settings

        /**
         * Allow JavaScript
         */
        settings.javaScriptEnabled = true

        /**
         * Enable multiple windows
         */
        settings.setSupportMultipleWindows(true)

        /**
         * Enable DOM storage and database
         */
        settings.domStorageEnabled = true
        settings.databaseEnabled = true

        /**
         * Allow file URLs to access content from any origin
         */
        settings.setAllowUniversalAccessFromFileURLs(true)

        /**
         * Enable hardware acceleration
         */
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Page scripts reach this bridge as the global object named android, and it forwards their
        // calls to javascriptListener.
        webView.addJavascriptInterface(JavascriptHelper(javascriptListener), "android")

        /**
         * Mixed content (https and http assets) in compatibility mode
         */
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // The initial cache mode follows connectivity at setup time, and callers update it later
        // through forceCacheIfOffline.
        forceCacheIfOffline(context.isNetworkAvailable())

        setWebViewClients(context)
    }

    private val weakHandler = WeakHandler(Looper.getMainLooper())

    private fun setWebViewClients(context: Context) {
        webView.webChromeClient = object : WebChromeClient() {
            // requestFocusNodeHref fills the obtained message's data with the focused link under
            // the key "url". resultMsg is never used, so no separate window is created: the link
            // either loads in this WebView or opens externally. The method returns false only when
            // no url is found.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                view?.let {
                    val newUrl = view.handler.obtainMessage()
                    view.requestFocusNodeHref(newUrl)
                    val url = newUrl.data.getString("url")
                    if (url != null) {
                        if (url.contains(context.getSharedPreferences().getString(CURRENT_ENV_KEY, "")!!)) webView.loadUrl(url)
                        else Router.startExternalLinksActivity(context, url)
                        return true
                    }
                }

                return false
            }

            // Returning true commits to delivering a result through the callback, which
            // uploadProfileImage supplies after the picker finishes.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                imageUploadCallback = filePathCallback
                imagePickerLauncher.launch()
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // The request is not inspected, so a failure on any resource, not only the main page,
            // reports pageFailed.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                webViewPageLoadingListener.pageFailed()
                super.onReceivedError(view, request, error)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webViewPageLoadingListener.pageStarted()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                webViewPageLoadingListener.pageLoaded()
                super.onPageFinished(view, url)
            }

            /**
             * Open external links in external activity
             */
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request becomes the string "null", which is then treated like any other
                // URL.
                val url = request?.url.toString()
                val preferences = context.getSharedPreferences()
                val currentEnv = preferences.getString(CURRENT_ENV_KEY, "")!!

                // A URL that does not contain the stored environment string is opened externally
                // and the load is cancelled by returning true, while false lets the WebView load
                // it.
                if (!url.contains(currentEnv)) {
                    Router.startExternalLinksActivity(context, url)
                    return true
                }

                return false
            }
        }
    }

    fun resetWebCookies() {
        // flush persists the cookie removal, and deleteAllData also clears the web storage that
        // setupWebView enabled.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
    }

    fun reloadPage(context: Context) {
        webView.post {
            // The argument true also removes disk cache files, and about:blank drops the current
            // page before loadCurrentEnv queues its own post.
            webView.clearCache(true)
            webView.loadUrl("about:blank")
            loadCurrentEnv(context)
        }
    }

    fun loadCurrentEnv(context: Context) {
        webView.post {
            // The version check runs asynchronously, so the loadUrl below happens first and a
            // changed version triggers a second load later.
            clearCacheIfNeeded(context)
            webView.loadUrl(CURRENT_ENV_URL)
        }
    }

    fun loadCustomUrl(url: String) {
        webView.post {
            webView.loadUrl(url)
        }
    }

    private fun clearCacheIfNeeded(context: Context) {
        // No dispatcher is given, so the coroutine runs on Dispatchers.Default and the blocking
        // network read stays off the main thread.
        val scope = CoroutineScope(SupervisorJob())
        scope.launch {
            // When offline the check is skipped and the cache is kept.
            if (context.isNetworkAvailable()) {
                val timeStamp = System.currentTimeMillis()

                try {
                    // The timestamp query makes every request URL unique so no cache returns a
                    // stale app.json, and trimEnd keeps a trailing slash in the base from doubling
                    // before /app.json.
                    val url = URL("${CURRENT_ENV_URL.trimEnd('/')}/app.json?$timeStamp")
                    val jsonString = url.readText()
                    val jsonObject = JSONObject(jsonString)
                    // A missing "version" key throws a JSONException, which the catch below
                    // handles.
                    val version = jsonObject["version"]

                    val storedVersion = context.getSharedPreferences().getString("wep_app_version", "")!!
                    // The reload happens on the first run, when nothing is stored, or whenever the
                    // fetched value differs from the stored one.
                    if (storedVersion.isEmpty() || storedVersion != version) {
                        context.getSharedPreferences().put(
                            "wep_app_version",
                            version
                        )
                        // The WebView may only be touched on the main thread, so the work returns
                        // there through weakHandler before clearing and loading.
                        weakHandler.post {
                            webView.clearCache(true)
                            webView.post {
                                webView.loadUrl(CURRENT_ENV_URL)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Read, parse and lookup failures are only logged, and the current cache and
                    // page remain.
                    Timber.e(e, "VERSION FAILED")
                }
            }
        }
    }
}
