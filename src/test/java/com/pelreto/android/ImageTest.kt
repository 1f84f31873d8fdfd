/*
 * Robolectric tests of picking images from the web page and of ImageUtil.compressImage. The first
 * test drives the WebChromeClient's file chooser through a picked result and a cancelled one. The
 * second writes a rotated JPEG, compresses it, and checks the size, format and folder, plus the
 * cases that yield no image.
 */
package com.pelreto.android

import android.app.Activity
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import com.pelreto.android.util.ImageUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.BaseCursor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageTest {

    @Test
    fun pickedImageReachesThePageAndACancelledPickGivesNull() {
        val activity = startMainActivity().get()
        val picked = File(activity.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val answers = mutableListOf<Array<Uri>?>()
        val chromeClient = shadowOf(activity.webView).webChromeClient

        // The lambda stands in for the page's file callback; every answer, null included, is
        // appended to answers.
        chromeClient.onShowFileChooser(activity.webView, { answers += it }, null)
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val copy = answers.single()!!.single()
        assertEquals("file", copy.scheme)
        // The page gets one file: URI whose bytes match the picked file.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(copy.path!!).readBytes())

        chromeClient.onShowFileChooser(activity.webView, { answers += it }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, answers.size)
        // A cancelled pick still answers the callback, with null.
        assertNull(answers[1])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun compressImageScalesAndTurnsTheImageIntoAJpeg() {
        val context = RuntimeEnvironment.getApplication()
        val photo = File(context.cacheDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(1632, 1224, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF orientation 6 means a 90° clockwise turn, so the 1632×1224 image becomes upright
        // 1224×1632; scaled by 0.375 that is the 459×612 checked below.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()

        val path = ImageUtil.compressImage(context, Uri.fromFile(photo).toString())
        // Results are written under filesDir/bttb/images.
        assertTrue(path.startsWith(File(context.filesDir, "bttb/images").path))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        assertEquals("image/jpeg", bounds.outMimeType)
        assertEquals(459, bounds.outWidth)
        assertEquals(612, bounds.outHeight)

        // An empty URI string yields an empty path.
        assertEquals("", ImageUtil.compressImage(context, ""))

        // A provider's row without a file path, as a photo app may give: no image, and the cursor is closed.
        val cursor = NoPathCursor()
        shadowOf(context.contentResolver).setCursor(Uri.parse("content://com.example.photos/1"), cursor)
        assertEquals("", ImageUtil.compressImage(context, "content://com.example.photos/1"))
        assertTrue(cursor.isClosed)
    }

    /**
     * A cursor whose only column is DISPLAY_NAME, so any other column index comes back as -1. It
     * delegates to a MatrixCursor so its closed state can be checked.
     */
    private class NoPathCursor : BaseCursor() {
        private val rows = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("photo.jpg")) }
        override fun moveToFirst() = rows.moveToFirst()
        override fun getColumnIndex(columnName: String?) = rows.getColumnIndex(columnName)
        override fun getString(columnIndex: Int): String? = rows.getString(columnIndex)
        override fun close() = rows.close()
        override fun isClosed() = rows.isClosed
    }
}
