/*
 * Saves a JPEG through the media save module and inspects the row and bytes written to the media
 * store. A 400 by 200 blue image tagged with a 90 degree EXIF rotation comes back upright at 200
 * by 400. It is stored as image/jpeg under Pictures/Ixvaren, with pixels that are not pure blue. A
 * missing file is rejected as unreadable, and a URI without a path as a failed save.
 */
package com.ixvaren.mobile

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Native graphics: the test reads the real pixels of the saved JPEG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaSaveTest {
  /**
   * Returns the settled promise, so a test can read both its rejection code and its value.
   */
  private fun save(uri: String) = TestPromise().also { Harness.module<MediaSaveModule>().saveImage(uri, "Ixvaren", "DARK", "DENSE", it) }.await()

  @Test
  fun anImageIsSavedWatermarkedAndUprightUnderPicturesOfTheApp() {
    Harness.start()
    val file = File(Harness.app.cacheDir, "photo.jpg")
    val source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
    file.outputStream().use { source.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
    val resolver = shadowOf(Harness.app.contentResolver)
    val saved = ByteArrayOutputStream()
    // Robolectric numbers the first insert 1.
    resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
    val result = save("file://" + file.path)
    // Success resolves null, with no rejection code.
    assertEquals(listOf(null, null), listOf(result.code, result.value))
    val values = resolver.insertStatements.single().contentValues
    assertEquals(listOf("Pictures/Ixvaren", "image/jpeg"), listOf(values.getAsString(MediaStore.Images.Media.RELATIVE_PATH), values.getAsString(MediaStore.Images.Media.MIME_TYPE)))
    val image = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size())
    assertEquals(listOf(200, 400), listOf(image.width, image.height))
    val pixels = IntArray(200 * 400).also { image.getPixels(it, 0, 200, 0, 0, 200, 400) }
    // The source has no red, so red above 40, a margin over JPEG noise, means something was drawn
    // over the image.
    assertTrue(pixels.any { Color.red(it) > 40 })
  }

  @Test
  fun anUnreadableFileOrAUriWithoutPathIsRejected() {
    Harness.start()
    assertEquals("ERR_UNREADABLE", save("file:///missing/photo.jpg").code)
    assertEquals("ERR_SAVE_FAILED", save("mailto:someone").code)
  }
}
