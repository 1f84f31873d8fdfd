/*
 * Maps each deployment environment to its base URL; comparisons with CURRENT_ENV_URL are exact
 * string matches, trailing slash included.
 */
package com.pelreto.android.configuration

enum class Environment(val env: String) {
    PROD(
        "https://app.vendor.example/"
    ),
    STAGE(
        "https://newstage-app.vendor.example"
    ),
    STAGE2(
        "https://stage2-app.vendor.example"
    ),
    STAGE3(
        "https://stage3-app.vendor.example"
    ),
    DEV2(
        "https://dev2-app.vendor.example"
    )
}
