package com.ixvaren.mobile

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Saves an image as a watermarked JPEG into the gallery (Pictures/<App name>).
 *
 * The file goes only through MediaStore. The app label is used both as the directory and in the
 * filename.
 */
class MediaSaveModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * A single thread runs one save at a time, so two full-size bitmaps are never decoded or
     * watermarked at once, and none of that work runs on the calling thread.
     */
    private val worker = Executors.newSingleThreadExecutor()

    override fun getName() = "IxvarenMediaSave"

    @ReactMethod
    fun saveImage(
        uri: String,
        text: String,
        opacity: String,
        density: String,
        promise: Promise,
    ) {
        worker.execute {
            try {
                // Only the path part of the string is used. If it has no path, the throw ends in
                // ERR_SAVE_FAILED. A path that BitmapFactory cannot read ends in ERR_UNREADABLE.
                val path = Uri.parse(uri).path
                    ?: throw IllegalArgumentException("not a file")
                val decoded = decodeOriented(path)
                if (decoded == null) {
                    promise.reject("ERR_UNREADABLE", "The image is unavailable.")
                    return@execute
                }
                val output = watermarked(decoded, text, opacity, density)
                // The decoded bitmap is recycled only when it is not the one about to be
                // compressed.
                if (output !== decoded) decoded.recycle()
                val saved = insert(output)
                output.recycle()
                if (saved) promise.resolve(null) else promise.reject("ERR_SAVE_FAILED", "The image was not saved.")
            } catch (error: SecurityException) {
                promise.reject("ERR_PERMISSION", "No permission to add photos.")
            } catch (error: Throwable) {
                promise.reject("ERR_SAVE_FAILED", "The image was not saved.")
            }
        }
    }

    /**
     * Decodes (downsampled until the longer edge is at most 4096px) and bakes the EXIF rotation
     * into the pixels, so the watermark angle follows the image as it is seen.
     */
    private fun decodeOriented(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        val maxEdge = max(bounds.outWidth, bounds.outHeight)
        // The sample size doubles until the longer edge fits, using integer division. For a
        // 10000px edge: 10000, then 5000, then 2500, so the sample size is 4.
        while (maxEdge / sample > 4096) sample *= 2

        val base = BitmapFactory.decodeFile(
            path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        // Only the three pure rotations are applied. Flips, transposes and unknown values return
        // the image as decoded.
        val degrees = when (ExifInterface(path)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return base
        }
        val rotated = Bitmap.createBitmap(
            base, 0, 0, base.width, base.height, Matrix().apply { postRotate(degrees) }, true)
        // createBitmap can hand back the same instance, and in that case it must not be recycled.
        if (rotated != base) base.recycle()
        return rotated
    }

    /** Tiles the text diagonally over a mutable copy of the image. */
    private fun watermarked(
        source: Bitmap,
        text: String,
        intensityKey: String,
        densityKey: String,
    ): Bitmap {
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        val width = out.width.toFloat()
        val height = out.height.toFloat()
        val shortEdge = min(width, height)
        // Every size scales against a 400px short edge. A 1200x1600 image gives scale = 3, so the
        // text size is 45px.
        val scale = shortEdge / 400f

        val opacity = when (intensityKey) {
            "LIGHT" -> 0.22f
            "DARK" -> 0.46f
            else -> 0.32f
        }

        val density = when (densityKey) {
            "SPARSE" -> floatArrayOf(12f, 2f, 48f, 140f)
            "DENSE" -> floatArrayOf(26f, 4f, 14f, 60f)
            else -> floatArrayOf(18f, 3f, 24f, 90f)
        }
        // The factors are, in order: rows divisor, column divisor, minimum gap after the text, and
        // odd-row shift. The default gives a row step of 87*scale and a column step of at least
        // 240*scale.
        val rowDivisor = density[0]
        val columnDivisor = density[1]
        val textGap = density[2]
        val oddRowShift = density[3]

        val rowStep = 1566f / rowDivisor * scale
        val minColumnStep = 720f / columnDivisor * scale
        // Half the diagonal plus a margin still covers every corner after the rotation about the
        // centre. A 3000x4000 image gives 2500 + 40*scale.
        val reach = 40f * scale + sqrt(width * width + height * height) / 2f

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply { applyBoldText(); this.textSize = 15f * scale }
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = 1.2f * scale
        // The outline alpha is 0.55 of the fill alpha. The default 0.32 gives a fill alpha of 81
        // and an outline alpha of 44.
        stroke.color = Color.argb((0.55f * opacity * 255).toInt(), 0, 0, 0)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply { applyBoldText(); this.textSize = 15f * scale }
        fill.color = Color.argb((255 * opacity).toInt(), 255, 255, 255)

        val textWidth = fill.measureText(text)
        // Columns are spaced by at least the text width plus the text gap, so neighbouring labels
        // never overlap.
        val columnStep = max(minColumnStep, textGap * scale + textWidth)

        val canvas = Canvas(out)
        // The canvas is translated before it is rotated, so the -28 degree turn pivots on the
        // image centre.
        canvas.translate(width / 2f, height / 2f)
        canvas.rotate(-28f)

        var y = -reach
        var row = 0
        while (y <= reach) {
            // Odd rows are shifted by oddRowShift*scale so the grid is staggered.
            var x = -reach - textWidth + (if (row % 2 == 1) oddRowShift * scale else 0f)
            while (x <= reach) {
                // The outline is drawn first so that the fill covers its inner half.
                canvas.drawText(text, x, y, stroke)
                canvas.drawText(text, x, y, fill)
                x += columnStep
            }
            y += rowStep
            row++
        }
        return out
    }

    private fun Paint.applyBoldText() {
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    /** Writes the JPEG into the gallery; removes the pending row if the bytes cannot be written. */
    private fun insert(bitmap: Bitmap): Boolean {
        val resolver = context.contentResolver
        // Characters that are invalid in file names become "_". A blank label falls back to
        // "Images".
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .ifBlank { "Images" }

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${appName}_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + appName)
                // A pending row stays hidden from other apps until the update below clears the flag.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = resolver.insert(collection, values) ?: return false
        // A null stream, a false from compress and any exception all count as not written.
        val written = runCatching {
            resolver.openOutputStream(uri)?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream)
            } ?: false
        }.getOrDefault(false)

        if (!written) {
            resolver.delete(uri, null, null)
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        return true
    }
}
