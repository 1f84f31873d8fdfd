/*
 * Context and SharedPreferences helpers; the preference helpers read and write one private file
 * named after the package.
 */
package com.pelreto.android.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.widget.Toast

fun Context.getSharedPreferences(): SharedPreferences =
    getSharedPreferences("${packageName}_preferences", Context.MODE_PRIVATE)

fun Context.createIntent(activityClass: Class<*>, vararg extras: Pair<String, String>): Intent =
    Intent(this, activityClass).apply { extras.forEach { (key, value) -> putExtra(key, value) } }

@Suppress("DEPRECATION")
fun Context.isNetworkAvailable(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/**
 * Booleans are stored as booleans and anything else as its toString(), so numbers must be read
 * back with getString. apply() updates memory at once and writes to disk in the background.
 */
fun SharedPreferences.put(key: String, value: Any) {
    edit().apply {
        when (value) {
            is Boolean -> putBoolean(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()
}
