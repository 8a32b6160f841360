/*
 * Checks the call lifecycle journal and its cleanup through the module, the notifier and the
 * journal itself, reading diagnostics files once the writer drains. JS events are journaled with
 * their owner; ones with a blank call id or event are dropped. Cleanup of the active call stops
 * its ringtone and vibration, cancels its notification and terminates it once. A later call's
 * ringtone silences an earlier one, and the terminal set and journal file each keep only their
 * newest entries.
 */
package com.ixvaren.mobile

import android.media.AudioManager
import android.media.Ringtone
import android.os.Vibrator
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallLifecycleJournalTest {
  private val app get() = Harness.app

  @Test
  fun jsEventsAreJournaledWithTheJsOwnerAndBlankOnesAreNot() {
    Harness.start()
    val calls = Harness.module<CallLifecycleModule>()
    calls.recordIncomingEvent("j1", "RINGING_SHOWN")
    calls.recordAudioDiagnostic("j1", "PLAYER_STARTED", "expo_audio", "p1", "3", "playing")
    calls.recordIncomingEvent(" ", "RINGING_SHOWN")
    calls.recordAudioDiagnostic("j1", "", "expo_audio", "p1", "3", "playing")
    val entries = Harness.journal().filter { it.optString("callId") == "j1" }
    // recordIncomingEvent tags entries ReactNative; recordAudioDiagnostic tags them JS and keeps
    // the source, player id and playing state.
    assertEquals(listOf("RINGING_SHOWN" to "ReactNative", "PLAYER_STARTED" to "JS"), entries.map { it.getString("event") to it.getString("sourceOwner") })
    assertEquals(listOf("expo_audio", "p1", "playing"), listOf("source", "playerId", "playingState").map { entries[1].getString(it) })
    // Counting across all calls shows that the entry with the blank call id was not written.
    assertEquals(1, Harness.journal().count { it.getString("event") == "RINGING_SHOWN" })
  }

  @Test
  fun cleanupEndsTheCallOnceStopsItsAlertsAndRefusesAnotherActiveCall() {
    Harness.start()
    // Vibrate mode is set because vibration is skipped in normal and silent modes.
    app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
    Harness.ringtonePlayable()
    assertTrue(IncomingCallNotifier.present(app, "k1", "voice", null, null, null, "test", true))
    assertTrue(CallLifecycleJournal.nativeRingtoneOwnerActive("k1"))
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    assertTrue(vibrator.isVibrating)
    assertEquals(listOf(0L, 550L, 350L, 550L, 1200L), vibrator.pattern.toList())
    // Cleanup returns false for a call id that is not the active one.
    assertFalse(CallLifecycleJournal.cleanup(app, "other", "ended", "test"))
    assertTrue(CallLifecycleJournal.cleanup(app, "k1", "ended", "test"))
    assertFalse(vibrator.isVibrating || CallLifecycleJournal.nativeRingtoneOwnerActive("k1"))
    assertTrue(Harness.notifications.isEmpty())
    // Repeating cleanup still returns true, but it journals DUPLICATE_TERMINAL_IGNORED instead of
    // a second termination.
    assertTrue(CallLifecycleJournal.cleanup(app, "k1", "ended", "test"))
    assertEquals(1, Harness.events("k1").count { it == "CALL_LIFECYCLE_TERMINATED" })
    assertTrue("DUPLICATE_TERMINAL_IGNORED" in Harness.events("k1"))
  }

  @Test
  fun aSecondCallsRingtoneStopsTheFirstCallsLoopingOne() {
    Harness.start()
    Harness.ringtonePlayable()
    // Reflection reads the journal's static ringtone, so the first call's Ringtone can still be
    // checked after the second call replaces it.
    val ringtone = CallLifecycleJournal::class.java.getDeclaredField("ringtone").apply { isAccessible = true }
    assertTrue(IncomingCallNotifier.present(app, "r1", "voice", null, null, null, "test", true))
    val first = ringtone.get(null) as Ringtone
    assertTrue(IncomingCallNotifier.present(app, "r2", "voice", null, null, null, "test", true))
    assertFalse(first.isPlaying)
    assertTrue(CallLifecycleJournal.cleanup(app, "r2", "ended", "test"))
    assertFalse(CallLifecycleJournal.nativeRingtoneOwnerActive("r2"))
  }

  @Test
  fun theTerminalSetKeepsTheNewest32() {
    Harness.start()
    val ids = (0..32).map { "t$it" }
    ids.forEach {
      CallLifecycleJournal.begin(app, it, "test")
      CallLifecycleJournal.cleanup(app, it, "ended", "test")
      // The pause gives t0 a strictly older timestamp, so it is the one dropped when 33 ended
      // calls exceed the cap of 32.
      if (it == "t0") Thread.sleep(5)
    }
    assertEquals(listOf(false) + List(32) { true }, ids.map { CallLifecycleJournal.isTerminal(app, it) })
  }

  @Test
  fun theJournalKeepsTheNewest2000AndNoTraceLeavesTheTraceFolder() {
    Harness.start()
    Harness.journal() // the start's own entries are written before the file is replaced
    val file = File(app.getExternalFilesDir("diagnostics"), "latest-incoming-call-lifecycle.json")
    // Exactly 2000 entries: adding one drops OLD_0, so OLD_1 becomes first and the size stays
    // 2000.
    file.writeText(JSONArray(List(2000) { JSONObject().put("event", "OLD_$it") }).toString())
    CallLifecycleJournal.record(app, "../escape", "NEWEST", "test")
    val journal = Harness.journal()
    assertEquals(listOf(2000, "OLD_1", "NEWEST"), listOf(journal.size, journal.first().getString("event"), journal.last().getString("event")))
    // Traces live under incoming-call-traces named by call id, so ../escape would land at
    // diagnostics/escape.json; nothing is written there.
    assertFalse(File(app.getExternalFilesDir("diagnostics"), "escape.json").exists())
  }
}
