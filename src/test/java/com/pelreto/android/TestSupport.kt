/*
 * Shared helpers start MainActivity under Robolectric against a chosen environment URL and reach
 * its WebView and the JavaScript bridge registered on it.
 */
package com.pelreto.android

import android.content.Intent
import android.webkit.WebView
import com.pelreto.android.configuration.CURRENT_ENV_URL
import com.pelreto.android.ui.screens.main.MainActivity
import com.pelreto.android.ui.webview.javascript.JavascriptHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A closed port on this machine: no test reaches a real environment unless it serves one itself. */
const val LOCAL_ENV = "http://127.0.0.1:9"

/**
 * The URL is set before buildActivity, so setup() already runs create, start and resume against
 * env.
 */
fun startMainActivity(intent: Intent? = null, env: String = LOCAL_ENV): ActivityController<MainActivity> {
    CURRENT_ENV_URL = env
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/**
 * Gives the object registered under the name "android". The cast fails if that name holds
 * something else.
 */
val MainActivity.bridge: JavascriptHelper get() = shadowOf(webView).getJavascriptInterface("android") as JavascriptHelper
