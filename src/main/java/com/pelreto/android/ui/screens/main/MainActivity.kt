/*
 * Hosts the web app in a WebView owned by WebViewHelper and acts as the native end of the page's
 * bridge. Page-loading callbacks drive the progress bar. Network changes and refreshed push tokens
 * go back to the page as JavaScript events. The handle methods carry out the page's requests:
 * links, reminders, calendar events, sharing and notification permission. Handlers that touch
 * views or start activities post their work with runOnUiThread, so they can be called from any
 * thread.
 */
package com.pelreto.android.ui.screens.main

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelreto.android.R
import com.pelreto.android.configuration.CURRENT_ENV_URL
import com.pelreto.android.notifications.ReminderReceiver
import com.pelreto.android.notifications.convertNotificationToJson
import com.pelreto.android.ui.Router
import com.pelreto.android.ui.webview.WebViewHelper
import com.pelreto.android.ui.webview.WebViewPageLoadingListener
import com.pelreto.android.ui.webview.javascript.JavascriptListener
import com.pelreto.android.ui.webview.javascript.NOTIFICATION_STATUS_CHANGED_EVENT
import com.pelreto.android.ui.webview.javascript.pushClickedEvent
import com.pelreto.android.ui.webview.javascript.reminderClickedEvent
import com.pelreto.android.ui.webview.javascript.tokenRefreshEvent
import com.pelreto.android.ui.webview.network.CONNECTION_REACHABLE
import com.pelreto.android.ui.webview.network.NetworkAccessCallback
import com.pelreto.android.ui.webview.network.NetworkAccessInterface
import com.pelreto.android.util.CURRENT_ENV_KEY
import com.pelreto.android.util.DEVICE_TOKEN
import com.pelreto.android.util.ImagePickerLauncher
import com.pelreto.android.util.INTENT_TYPE
import com.pelreto.android.util.MESSAGE_ID_KEY
import com.pelreto.android.util.PARAMS_KEY
import com.pelreto.android.util.PUSH_KEY
import com.pelreto.android.util.PUSH_NOTIFICATIONS_ALLOWED
import com.pelreto.android.util.PUSH_VALUE
import com.pelreto.android.util.REMINDERS
import com.pelreto.android.util.REMINDERS_WITH_PARAMS
import com.pelreto.android.util.getSharedPreferences
import com.pelreto.android.util.put
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class MainActivity : ComponentActivity(), JavascriptListener, WebViewPageLoadingListener,
    NetworkAccessInterface, TokenUpdateListener {

    private lateinit var webViewHelper: WebViewHelper
    private lateinit var progressBar: ProgressBar
    private val networkAccessCallback = NetworkAccessCallback(this)
    private val tokenRefreshReceiver = TokenRefreshReceiver(this)
    /**
     * Registered as a property because activity-result launchers must be registered before the
     * activity starts; the callback gets true or false from the request.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { notificationsAnswered(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        progressBar = findViewById(R.id.progressBar)
        // The lambda reads webViewHelper only when a pick returns, and by then the next line has
        // assigned it; the first chosen Uri, or null, goes to the upload.
        val imagePickerLauncher = ImagePickerLauncher(this) { webViewHelper.uploadProfileImage(this, it.firstOrNull()) }
        webViewHelper = WebViewHelper(findViewById<WebView>(R.id.webView), this, this, imagePickerLauncher)
        webViewHelper.setupWebView(this)
        // The environment URL is recorded under CURRENT_ENV_KEY on every start, before the page
        // loads.
        getSharedPreferences().put(CURRENT_ENV_KEY, CURRENT_ENV_URL)
        webViewHelper.loadCurrentEnv(this)

        // Registered only after webViewHelper exists, since the callback may report the current
        // network at once; both registrations are undone in onDestroy.
        connectivityManager().registerDefaultNetworkCallback(networkAccessCallback)
        // Refreshed tokens arrive as local broadcasts with the PUSH_VALUE action and reach
        // tokenRefreshed through tokenRefreshReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenRefreshReceiver, IntentFilter(PUSH_VALUE))
    }

    override fun onDestroy() {
        connectivityManager().unregisterNetworkCallback(networkAccessCallback)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenRefreshReceiver)
        super.onDestroy()
    }

    private fun connectivityManager() = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * A tapped notification reaching the running activity: the bridge answers for it from now on,
     * and the page is told at once.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // REMINDERS sends the reminder's params, possibly null. PUSH_VALUE sends the type and
        // message id, with empty strings for missing ones. Any other value, or none, sends no
        // event.
        when (intent.getStringExtra(PUSH_KEY)) {
            REMINDERS -> webViewHelper.evaluateJavascriptEvent(reminderClickedEvent(intent.getStringExtra(PARAMS_KEY)))
            PUSH_VALUE -> webViewHelper.evaluateJavascriptEvent(
                pushClickedEvent(intent.getStringExtra(INTENT_TYPE) ?: "", intent.getStringExtra(MESSAGE_ID_KEY) ?: "")
            )
        }
    }

    override fun pageStarted() {
        progressBar.visibility = View.VISIBLE
    }

    override fun pageLoaded() {
        progressBar.visibility = View.GONE
    }

    override fun pageFailed() {
        progressBar.visibility = View.GONE
    }

    override fun networkConnectionChanged(status: String) {
        runOnUiThread {
            webViewHelper.updateNetworkConnectionStatus(status)
            // Offline the cache mode becomes LOAD_CACHE_ELSE_NETWORK so cached pages still show;
            // back online it returns to LOAD_DEFAULT.
            webViewHelper.forceCacheIfOffline(status == CONNECTION_REACHABLE)
        }
    }

    override fun tokenRefreshed(token: String) {
        // The token is saved first so handleGetDeviceToken already returns it when the page reacts
        // to the event.
        getSharedPreferences().put(DEVICE_TOKEN, token)
        webViewHelper.evaluateJavascriptEvent(tokenRefreshEvent(token))
    }

    override fun handleHardReset() {
        runOnUiThread {
            // Cookies are removed before the reload so the page starts without its old session.
            webViewHelper.resetWebCookies()
            webViewHelper.reloadPage(this)
        }
    }

    override fun handleExternalLink(url: String) {
        runOnUiThread { Router.startExternalLinksActivity(this, url) }
    }

    override fun handleBrowserLink(url: String) {
        runOnUiThread { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    override fun handleReminders(reminders: String) {
        // Each kind is scheduled on its own, so a call replaces only the alarms of that kind.
        ReminderReceiver.schedule(this, REMINDERS, reminders)
    }

    override fun handleRemindersWithParams(reminders: String) {
        ReminderReceiver.schedule(this, REMINDERS_WITH_PARAMS, reminders)
    }

    override fun handleLinkShare(link: String) {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        runOnUiThread { startActivity(Intent.createChooser(share, null)) }
    }

    override fun handleCalendarEvent(eventJson: String) {
        val event = JSONObject(eventJson)
        // The pattern has no zone, so "2026-12-24T18:30:00" is read as that moment in the device's
        // time zone. A missing key throws JSONException and another date format throws
        // ParseException, both before any activity starts.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val begin = dateFormat.parse(event.getString("startDate"))!!.time
        val end = dateFormat.parse(event.getString("endDate"))!!.time
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, event.getString("title"))
            .putExtra(CalendarContract.Events.DESCRIPTION, event.getString("description"))
            .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getString("location"))
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
        runOnUiThread { startActivity(intent) }
    }

    /**
     * Empty until a token has been refreshed and stored.
     */
    override fun handleGetDeviceToken(): String = getSharedPreferences().getString(DEVICE_TOKEN, "") ?: ""

    override fun handleUserStatusUpdate(status: String) {
        // Only logging out cancels both reminder kinds; other statuses leave the alarms in place.
        if (status == "logged_out") {
            ReminderReceiver.cancel(this, REMINDERS)
            ReminderReceiver.cancel(this, REMINDERS_WITH_PARAMS)
        }
    }

    override fun handleIsNotificationsAllowed(): Boolean =
        getSharedPreferences().getBoolean(PUSH_NOTIFICATIONS_ALLOWED, false)

    override fun handleTurnOnNotifications() {
        runOnUiThread {
            // Before Android 13, posting notifications needs no runtime permission, so the answer
            // is taken as yes without asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                notificationsAnswered(true)
            }
        }
    }

    private fun notificationsAnswered(allowed: Boolean) {
        getSharedPreferences().put(PUSH_NOTIFICATIONS_ALLOWED, allowed)
        // The event only signals a change; the page reads the stored answer back through
        // handleIsNotificationsAllowed.
        webViewHelper.evaluateJavascriptEvent(NOTIFICATION_STATUS_CHANGED_EVENT)
    }

    override fun handleOpenLocation(address: String) {
        // Builds a geo URI at 0,0 with the encoded address as query: "1 Main St, Town" becomes
        // q=1%20Main%20St%2C%20Town.
        runOnUiThread { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(address)}"))) }
    }

    /**
     * These read the current intent, which is the launch intent or the latest one set in
     * onNewIntent, so they answer for the last tap.
     */
    override fun handleLatestClickedReminder(): Boolean = intent.getStringExtra(PUSH_KEY) == REMINDERS

    override fun handleLatestClickedReminderParams(): String = intent.getStringExtra(PARAMS_KEY) ?: ""

    override fun handleLatestClickedPushNotification(): String =
        if (intent.getStringExtra(PUSH_KEY) == PUSH_VALUE) {
            intent.getStringExtra(MESSAGE_ID_KEY)!!.convertNotificationToJson(intent.getStringExtra(INTENT_TYPE))
        } else ""
}
