/*
 * Opens the external-link screen, passing the URL as the EXTERNAL_LINK string extra that it reads.
 */
package com.pelreto.android.ui

import android.content.Context
import com.pelreto.android.ui.screens.links.ExternalLinksActivity
import com.pelreto.android.util.EXTERNAL_LINK
import com.pelreto.android.util.createIntent

object Router {

    fun startExternalLinksActivity(context: Context, url: String) {
        context.startActivity(context.createIntent(ExternalLinksActivity::class.java, EXTERNAL_LINK to url))
    }
}
