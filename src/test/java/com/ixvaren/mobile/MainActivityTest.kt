/*
 * Launches MainActivity through the harness with launcher, call, meeting and chat links, and with
 * notification accept intents. It checks the seven registered modules and their order, and which
 * links show over the lock screen. It also checks how call starts are journaled with the link kept
 * only as a digest, accept command deduplication, presentation reconciling by call state,
 * orientation and back press.
 */
package com.ixvaren.mobile

import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val calls get() = Harness.module<CallLifecycleModule>()

  @Test
  fun launcherStartsTheHostWithTheSevenModulesAndJournalsTheStart() {
    val activity = Harness.start().get()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val names = Harness.reactContext.nativeModules.map { it.getName() }
    assertEquals(listOf("IxvarenCallLifecycle", "IxvarenIncomingCallRingtone", "IxvarenIncomingCallVibration", "IxvarenAppUpdate", "IxvarenPushEnvironment", "IxvarenSecureScreen", "IxvarenMediaSave"), names)
    val events = Harness.journal().map { it.getString("event") }
    assertTrue(events.containsAll(listOf("REACT_HOST_INITIALIZATION", "NATIVE_ACTIVITY_CREATED", "MAIN_ACTIVITY_LIFECYCLE")))
  }

  @Test
  fun callLinkIsShownOverTheLockScreenAndJournaledWithItsUriOnlyAsDigest() {
    val controller = Harness.start(Harness.link("ixvaren://chat/call/c2?type=video"))
    assertTrue(shadowOf(controller.get()).showWhenLocked && shadowOf(controller.get()).turnScreenOn)
    assertTrue(Harness.events("c2").containsAll(listOf("MAIN_ACTIVITY_START_REQUESTED", "MAIN_ACTIVITY_ONCREATE", "NAVIGATION_TARGET_RECEIVED")))
    // Each call also gets its own trace file under incoming-call-traces, named by the call id.
    assertTrue(Harness.journal("incoming-call-traces/c2.json").isNotEmpty())
    assertEquals("c2", resolved { calls.getActiveCallId(it) })
    controller.newIntent(Harness.link("ixvaren://chat/call/c3?type=voice"))
    assertTrue("MAIN_ACTIVITY_ONNEWINTENT" in Harness.events("c3"))
    val journal = Harness.journal()
    // No entry holds the raw link; uri and intentDataHash values are 16 lowercase hex digits
    // instead.
    assertFalse(journal.any { it.toString().contains("ixvaren:") })
    val digests = journal.flatMap { listOf(it.opt("uri"), it.opt("intentDataHash")) }.filterIsInstance<String>()
    assertTrue(digests.isNotEmpty() && digests.all { it.matches(Regex("[0-9a-f]{16}")) })
  }

  @Test
  fun meetingLinkIsShownOverTheLockScreenWithoutCallEntriesAndOtherLinksAreNot() {
    val meeting = Harness.start(Harness.link("ixvaren://meeting/m1")).get()
    assertTrue(shadowOf(meeting).showWhenLocked)
    // A meeting link is shown over the lock screen, yet it adds no journal entries under its id.
    assertEquals(emptyList<String>(), Harness.events("m1"))
    // The first activity is finished before a second one is launched.
    meeting.finish()
    assertFalse(shadowOf(Harness.start(Harness.link("ixvaren://chat/room/r1")).get()).showWhenLocked)
  }

  @Test
  fun acceptWithoutCallIdKeepsTheExtraAndStoresNothingAndRepeatedAcceptKeepsTheCommand() {
    val accept = Intent().putExtra(MainActivity.EXTRA_NOTIFICATION_ACTION, "accept")
    val controller = Harness.start(accept)
    // Without a call id, the accept extra stays on the intent and no command is stored.
    assertEquals("accept", controller.get().intent.getStringExtra(MainActivity.EXTRA_NOTIFICATION_ACTION))
    assertNull(AcceptCommandStore.claim(Harness.app))
    // The same accept for c4 arrives twice: the first creates a command and the second is a dedup
    // hit. COMMAND_PERSISTED is filtered out, so only creation versus reuse is compared.
    repeat(2) { controller.newIntent(Intent(accept).putExtra("callId", "c4")) }
    assertEquals(listOf("COMMAND_CREATED", "COMMAND_DEDUP_HIT"), Harness.events("c4").filter { it.startsWith("COMMAND_") && it != "COMMAND_PERSISTED" })
  }

  @Test
  fun reconcileAppliesByStateAndFinishesAnActivityLaunchedOverTheKeyguardForThatCall() {
    // A locked keyguard makes this activity one launched over the keyguard for c5.
    shadowOf(Harness.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    val activity = Harness.start(Harness.link("ixvaren://chat/call/c5?type=voice")).get()
    // A blank call id and the ringing state change nothing. Connected applies but keeps the
    // activity, while declined finishes it, clears its lock-screen flag and marks c5's ringtone
    // SUPPRESSED.
    assertEquals("NOOP", resolved { calls.reconcileIncomingPresentation(" ", "ended", "js", it) })
    assertEquals("NOOP", resolved { calls.reconcileIncomingPresentation("c5", "ringing", "js", it) })
    assertEquals("APPLIED", resolved { calls.reconcileIncomingPresentation("c5", "connected", "js", it) })
    assertFalse(activity.isFinishing)
    assertEquals("APPLIED", resolved { calls.reconcileIncomingPresentation("c5", "declined", "js", it) })
    assertTrue(activity.isFinishing && !shadowOf(activity).showWhenLocked)
    assertEquals("SUPPRESSED", resolved { Harness.module<IncomingCallRingtoneModule>().getOwnership("c5", it) })
  }

  @Test
  fun endingTheLockScreenPresentationDropsIt() {
    val activity = Harness.start(Harness.link("ixvaren://chat/call/c6?type=voice")).get()
    // Idling runs the main-thread work before the window flags are read.
    calls.endLockScreenPresentation()
    Harness.idle()
    assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
  }

  @Test
  fun backPressRunsTheDefaultBehaviour() {
    val activity = Harness.start().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun orientationIsFullSensorWhenUnlockedAndPortraitWhenNot() {
    val activity = Harness.start().get()
    // Unlocked gives full sensor and locked gives portrait; each change shows only after the
    // looper idles.
    calls.setOrientationUnlocked(true)
    Harness.idle()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
    calls.setOrientationUnlocked(false)
    Harness.idle()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
  }
}
