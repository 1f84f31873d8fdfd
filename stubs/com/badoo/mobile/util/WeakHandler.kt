// Stand-in for com.badoo.mobile.util.WeakHandler, which no registry serves: a small working
// replacement with only the members this app calls, posting onto a Handler of the given Looper.
package com.badoo.mobile.util

import android.os.Handler
import android.os.Looper

class WeakHandler(looper: Looper) {
    private val handler = Handler(looper)

    fun post(runnable: Runnable): Boolean = handler.post(runnable)
}
