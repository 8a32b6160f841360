package com.ixvaren.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun launcherStartsTheHostWithTheSevenModulesAndJournalsTheStart() {
    val activity = Harness.start().get()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val names = Harness.reactContext.nativeModules.map { it.getName() }
    assertEquals(listOf("IxvarenCallLifecycle", "IxvarenIncomingCallRingtone", "IxvarenIncomingCallVibration", "IxvarenAppUpdate", "IxvarenPushEnvironment", "IxvarenSecureScreen", "IxvarenMediaSave"), names)
    val events = Harness.journal().map { it.getString("event") }
    assertTrue(events.containsAll(listOf("REACT_HOST_INITIALIZATION", "NATIVE_ACTIVITY_CREATED", "MAIN_ACTIVITY_LIFECYCLE")))
  }
}
