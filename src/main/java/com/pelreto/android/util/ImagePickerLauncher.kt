/*
 * Wraps the multiple-media photo picker, limited to images, and passes the chosen URIs to
 * onImagesPicked.
 */
package com.pelreto.android.util

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

class ImagePickerLauncher(
    private val activity: ComponentActivity,
    private val onImagesPicked: (List<Uri>) -> Unit
) {
    
    /**
     * registerForActivityResult runs during construction, so this object must be created before
     * the activity reaches the started state.
     */
    private val launcher: ActivityResultLauncher<PickVisualMediaRequest> = activity.registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        if (uris != null) {
            onImagesPicked(uris)
        } else {
            onImagesPicked(emptyList())
        }
    }
    
    fun launch() {
        launcher.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly
            )
        )
    }
}
