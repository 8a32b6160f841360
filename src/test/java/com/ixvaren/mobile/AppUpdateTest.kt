/*
 * Sends install status broadcasts with PackageInstaller statuses and checks what reaches JS as
 * ixvaren.appUpdateStatus events. A pending user action starts the installer's confirmation intent
 * in a new task, success drops its message, and an abort keeps it. A storage failure becomes
 * FAILED, with its status code 6 in front of the message. Once the activity is destroyed, a
 * further status emits nothing.
 */
package com.ixvaren.mobile

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  /**
   * Idling the main looper lets the receiver run before the caller asserts.
   */
  private fun installerReports(status: Int, message: String? = null, confirm: Intent? = null) {
    Harness.app.sendBroadcast(
      Intent("com.ixvaren.mobile.APP_UPDATE_INSTALL_STATUS").setPackage(Harness.app.packageName)
        .putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        .putExtra(Intent.EXTRA_INTENT, confirm),
    )
    Harness.idle()
  }

  @Test
  fun eachInstallStatusReachesJsAndAConfirmationIsStarted() {
    val controller = Harness.start()
    installerReports(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm = Intent("android.content.pm.action.CONFIRM_INSTALL"))
    val confirm = shadowOf(Harness.app).nextStartedActivity
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.action)
    assertTrue(confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    installerReports(PackageInstaller.STATUS_SUCCESS, "ignored")
    installerReports(PackageInstaller.STATUS_FAILURE_ABORTED, "cancelled")
    installerReports(PackageInstaller.STATUS_FAILURE_STORAGE, "no space")
    val expected = listOf(
      """{"status":"PENDING_USER_ACTION","message":null}""",
      """{"status":"SUCCESS","message":null}""",
      """{"status":"ABORTED","message":"cancelled"}""",
      """{"status":"FAILED","message":"6:no space"}""",
    )
    // This reference is taken before teardown, so the final count reads the same context.
    val reactContext = Harness.reactContext
    assertEquals(expected.map { "ixvaren.appUpdateStatus" to it }, Harness.events())
    controller.pause().stop().destroy()
    installerReports(PackageInstaller.STATUS_SUCCESS)
    assertEquals(4, reactContext.emittedEvents.size)
  }
}
