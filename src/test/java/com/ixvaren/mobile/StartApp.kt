package com.ixvaren.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app as the launcher does, or with the deep link given as -Dixvaren.link, and prints
 * its log and the notifications that it posted. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    ShadowLog.stream = System.out
    val link = System.getProperty("ixvaren.link")
    Harness.start(if (link.isNullOrBlank()) Harness.launcherIntent() else Harness.link(link))
    println("Native modules: " + Harness.reactContext.nativeModules.joinToString { it.getName() })
    Harness.notifications.forEach { println("Notification ${it.id}: ${it.notification.extras}") }
  }
}
