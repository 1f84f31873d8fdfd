/*
 * Holds the webapp host and the switchable base URL, production by default.
 */
package com.pelreto.android.configuration

const val WEBAPP_HOST = "webapp-stage"
var CURRENT_ENV_URL = Environment.PROD.env
