/*
 * Shrinks an image to fit within 612x816, applies its EXIF rotation and writes it as a JPEG under
 * the app's files directory. compressImage drives the steps: getRealPathFromURI finds a file path,
 * a bounds-only decode gives the size, and calculateInSampleSize picks a subsample for the real
 * decode. A canvas then scales the result exactly, and getFilename names the output. Most failures
 * show a toast and return "". compressImageFromUri copies an image as-is instead.
 */
package com.pelreto.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import com.pelreto.android.R
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Relative to context.filesDir, and outputs accumulate here.
 */
private const val TEMP_FOLDER_PATH = "bttb/images"

object ImageUtil {

    @Throws(FileNotFoundException::class)
    fun compressImage(context: Context, imageUri: String): String {
        var scaledBitmap: Bitmap? = null
        if (imageUri.isNotEmpty()) {
            val filename = getRealPathFromURI(context, imageUri)
            var bmp: Bitmap?
            val options = BitmapFactory.Options()
            // This first pass reads only the dimensions into options, and bmp stays null.
            options.inJustDecodeBounds = true
            bmp = BitmapFactory.decodeFile(filename, options)

            var actualHeight = options.outHeight
            var actualWidth = options.outWidth
            // Non-positive dimensions mean the file could not be decoded.
            if (actualHeight <= 0 || actualWidth <= 0) return ""

            val imgRatio = actualWidth.toFloat() / actualHeight
            val maxRatio = 612.0f / 816.0f
            var finalWidth: Int
            var finalHeight: Int

            val profileImageHeight = 816.0f
            val profileImageWidth = 612.0f

            // Fits within 612x816 while keeping the aspect ratio. For example, 4000x3000 has a
            // ratio of 1.33 > 0.75, giving width 612 and height 612/4000*3000 = 459. 1000x3000 has
            // a ratio of 0.33, giving height 816 and width 816/3000*1000 = 272. Smaller images
            // keep their size.
            if (actualHeight > profileImageHeight || actualWidth > profileImageWidth) {
                if (imgRatio < maxRatio) {
                    finalWidth = (profileImageHeight / actualHeight * actualWidth).toInt()
                    finalHeight = profileImageHeight.toInt()
                } else {
                    if (imgRatio > maxRatio) {
                        finalHeight = (profileImageWidth / actualWidth * actualHeight).toInt()
                    } else {
                        // An image at exactly the target ratio, such as 3000x4000, becomes
                        // 612x816.
                        finalHeight = profileImageHeight.toInt()
                    }
                    finalWidth = profileImageWidth.toInt()
                }
            } else {
                finalWidth = actualWidth
                finalHeight = actualHeight
            }
            // Subsampling means the full-size pixels never have to fit in memory.
            options.inSampleSize = calculateInSampleSize(options, finalWidth, finalHeight)

            options.inJustDecodeBounds = false
            options.inPurgeable = true
            options.inInputShareable = true
            options.inTempStorage = ByteArray(16 * 1024)

            try {
                // This decode overwrites options.outWidth and outHeight with the subsampled size,
                // which ratioX and ratioY rely on.
                bmp = BitmapFactory.decodeFile(filename, options)
            } catch (exception: OutOfMemoryError) {
                context.toast(context.resources.getString(R.string.memory_full))
                exception.printStackTrace()
                return ""
            }

            try {
                scaledBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888)
            } catch (exception: OutOfMemoryError) {
                context.toast(context.resources.getString(R.string.memory_full))
                exception.printStackTrace()
                return ""
            }

            // Scaling about the centre while drawing the bitmap centred makes the decoded image
            // fill the canvas exactly.
            val ratioX: Float = finalWidth / options.outWidth.toFloat()
            val ratioY: Float = finalHeight / options.outHeight.toFloat()
            val middleX: Float = finalWidth / 2.0f
            val middleY: Float = finalHeight / 2.0f

            val scaleMatrix = Matrix()
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

            val canvas = scaledBitmap?.let { Canvas(it) }
            if (canvas != null) {
                canvas.setMatrix(scaleMatrix)
                canvas.drawBitmap(
                    bmp!!, middleX - bmp.width / 2, middleY - bmp.height / 2,
                    Paint(Paint.DITHER_FLAG)
                )
            } else {
                return ""
            }

            try {
                val exif = ExifInterface(filename)
                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
                )
                Timber.d("Exif: " + orientation)
                val matrix = Matrix()
                // Only pure rotations are applied. Other orientation values, mirrored ones
                // included, leave the identity matrix.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90f)
                    Timber.d("Exif: " + orientation)
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180f)
                    Timber.d("Exif: " + orientation)
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270f)
                    Timber.d("Exif: " + orientation)
                }
                // For 90 and 270 degrees the copy's width and height swap.
                scaledBitmap = Bitmap.createBitmap(
                    scaledBitmap!!,
                    0,
                    0,
                    scaledBitmap.width,
                    scaledBitmap.height,
                    matrix,
                    true
                )
            } catch (e: IOException) {
                context.toast(context.resources.getString(R.string.memory_full))
                e.printStackTrace()
                return ""
            }
            val newFilename = getFilename(context)
            val outputStream = FileOutputStream(newFilename)
            try {
                // Writes at JPEG quality 80, and use closes the stream even if compress throws.
                outputStream.use { scaledBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            } catch (e: FileNotFoundException) {
                context.toast(context.resources.getString(R.string.memory_full))
                e.printStackTrace()
                return ""
            }
            return newFilename
        } else return imageUri
    }

    private fun getFilename(context: Context): String {
        val file = File(context.filesDir.path, TEMP_FOLDER_PATH)
        if (!file.exists()) {
            file.mkdirs()
        }
        // The name depends only on the current millisecond.
        return file.absolutePath + "/" + System.currentTimeMillis() + ".jpg"
    }

    /**
     * Uses the DATA column of the first row when present, otherwise the URI's own path, and "" if
     * that is null. A null cursor falls back to the URI path.
     */
    private fun getRealPathFromURI(context: Context, contentURI: String): String {
        val contentUri = Uri.parse(contentURI)
        val cursor = context.contentResolver.query(contentUri, null, null, null, null)
        return if (cursor == null) {
            contentUri.path ?: ""
        } else cursor.use {
            val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            if (cursor.moveToFirst() && index >= 0) cursor.getString(index) ?: "" else contentUri.path ?: ""
        }
    }

    /**
     * Takes the smaller of the rounded height and width ratios, then raises it until the
     * subsampled pixel count is at most twice the requested count. Example: for 4000x3000 to
     * 612x459 both ratios round to 7, and 12,000,000/49 = 244,898 is under the cap of 561,816, so
     * the result is 7.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options, reqWidth: Int,
        reqHeight: Int
    ): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
            val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
        }
        val totalPixels = (width * height).toFloat()
        val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }
        return inSampleSize
    }

    /**
     * Copies the bytes unchanged into one fixed cache file, overwriting the previous copy. Returns
     * "" when the stream is null or copying fails.
     */
    fun compressImageFromUri(context: Context, imageUri: Uri): String {
        val inputStream = context.contentResolver.openInputStream(imageUri)
        if (inputStream != null) {
            // Copy the picked image into the cache directory
            val outputFile = File(context.cacheDir, "compressed_image.jpg")
            try {
                inputStream.use { input ->
                    FileOutputStream(outputFile).use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }
            return outputFile.absolutePath
        }
        return ""
    }

}
